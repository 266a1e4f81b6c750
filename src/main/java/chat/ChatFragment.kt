/*
 * Builds a dialog's layout in code: a fixed-size scroll of messages, a text input and a Send
 * button. ChatViewModel loads the messages once the view exists, then updates their read status.
 * Each sent message the server returns is appended, so the list grows without a reload. Every
 * change to the live data rebuilds the message views from scratch.
 */
package chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.repository.RemoteRepository
import com.boxmasterqd.qd.R
import com.welbera.dataprovider.models.Message
import dialogs.BaseDialogFragment
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import viewmodel.ViewModelFactory

/** The messages between the user and the provider: read them (all are marked read) and send one. */
class ChatFragment(private val factory: ViewModelFactory) : BaseDialogFragment() {
    private val viewModel: ChatViewModel by viewModels { factory }
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = resources.getDimensionPixelSize(R.dimen._8sdp)
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val input = EditText(context).apply { id = R.id.message_input; hint = getString(R.string.message_hint) }
        val send = Button(context).apply { id = R.id.message_send; text = getString(R.string.send) }
        // Blank text is not sent, and the input is cleared only after a send.
        send.setOnClickListener {
            val text = input.text.toString()
            if (text.isNotBlank()) {
                viewModel.send(text)
                input.setText("")
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.primary)
            setPadding(padding, padding, padding, padding)
            // The remote moves between the input and Send; the messages are not a stop of their own.
            addView(ScrollView(context).apply { isFocusable = false; addView(list) },
                LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen._250sdp), resources.getDimensionPixelSize(R.dimen._150sdp)))
            addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(send)
            // Focus starts on the input so the user can type straight away.
            input.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val padding = resources.getDimensionPixelSize(R.dimen._4sdp)
        // Observing with the view's lifecycle stops updates once the dialog's view is destroyed.
        viewModel.messages.observe(viewLifecycleOwner) { messages ->
            list.removeAllViews()
            messages.forEach { message ->
                list.addView(TextView(view.context).apply {
                    text = message.message
                    // Messages from the user take the accent colour; all others are white.
                    setTextColor(context.getColor(if (message.fromUser) R.color.accent else R.color.white))
                    setPadding(0, padding, 0, padding)
                })
            }
        }
        // Called on every view creation, so a recreated view reloads the messages.
        viewModel.load()
    }
}

class ChatViewModel(private val repository: RemoteRepository, private val handler: CoroutineExceptionHandler) : ViewModel() {
    private val data = MutableLiveData<List<Message>>()
    val messages: LiveData<List<Message>> get() = data

    fun load() {
        viewModelScope.launch(handler) {
            // Messages are shown before the read status is updated, and a failure in either goes
            // to the handler.
            data.value = repository.messages()
            repository.updateReadStatus(-1)
        }
    }

    fun send(text: String) {
        viewModelScope.launch(handler) {
            // orEmpty covers a send that happens before the first load finishes; a null reply adds
            // nothing.
            repository.sendMessage(text)?.let { data.value = data.value.orEmpty() + it }
        }
    }
}
