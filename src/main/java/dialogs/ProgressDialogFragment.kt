/*
 * Shows a progress dialog whose message can be set before or after its view exists.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.autoCleared
import com.welbera.androidiptv.databinding.ProgressDialogBinding

class ProgressDialogFragment : BaseDialogFragment() {
    private var binding by autoCleared<ProgressDialogBinding>()
    /**
     * Holds the text so that showMessage calls made before the view is inflated are applied later
     * in onViewCreated.
     */
    private var message = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ProgressDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.txtMessage.text = message
    }

    fun showMessage(msg : String){
        message = msg
        // runCatching absorbs any failure to reach the binding while no view exists.
        runCatching {
            binding.txtMessage.text = message
        }
    }
}
