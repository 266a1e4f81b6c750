/*
 * Shows a dialog for reporting a stream problem. It has a title, an input field and a submit
 * button. Builder creates one instance up front, sets its title text and submit callback, then
 * shows it through the given FragmentManager.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.core.autoCleared
import com.welbera.androidiptv.databinding.DialogReportStreamBinding

/**
 * Made through Builder; the public constructor lets the framework re-create it.
 */
class ReportStreamDialogFragment : BaseDialogFragment() {
    var text = ""
    private var binding by autoCleared<DialogReportStreamBinding>()

    /**
     * Stays null unless a listener is set, and then submitting only dismisses the dialog.
     */
    private var onSubmitListener: ((problem: String) -> Unit)? = null

    fun setOnSubmitListener(listener: ((problem: String) -> Unit)?) {
        onSubmitListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogReportStreamBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            txtTitle.text = text

            btnSubmit.setOnClickListener {
                // The listener receives the typed text before dismiss() is called, so it runs
                // while the dialog is still attached.
                onSubmitListener?.invoke(edtProblem.text.toString())
                dismiss()
            }
        }
    }

    class Builder(private val manager: FragmentManager) {
        /**
         * Created when the Builder is built, so every setter changes this same instance before
         * show.
         */
        private val dialog = ReportStreamDialogFragment()

        fun setText(value: String): Builder {
            dialog.text = value
            return this
        }

        fun setOnSubmitListener(listener: (problem: String) -> Unit): Builder {
            dialog.setOnSubmitListener(listener)
            return this
        }

        fun show() {
            // A null tag is passed, so the shown dialog cannot be looked up by tag later.
            dialog.show(manager, null)
        }
    }
}
