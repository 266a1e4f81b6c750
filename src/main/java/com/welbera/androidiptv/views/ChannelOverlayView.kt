/*
 * A player overlay whose properties push each value straight into the inflated layout. A view
 * flipper switches between a playing panel and a paused panel. Programme fields go to whichever
 * panels show them, and the channel logo is fetched through Coil's shared image loader. The fields
 * can be set in any order, and nothing is read back from the views.
 */
package com.welbera.androidiptv.views

import android.content.Context
import android.widget.FrameLayout
import app.core.layoutInflater
import coil.Coil
import coil.request.ImageRequest
import com.welbera.androidiptv.databinding.PausedViewBinding
import com.welbera.androidiptv.databinding.PlayerOverlayBinding
import com.welbera.androidiptv.databinding.PlayingViewBinding

class ChannelOverlayView @JvmOverloads constructor(
    ctx: Context
) : FrameLayout(ctx) {

    /**
     * Inflated with attachToParent set to true, so the overlay layout becomes a child of this
     * frame itself.
     */
    private val binding: PlayerOverlayBinding =
        PlayerOverlayBinding.inflate(layoutInflater, this, true)

    /**
     * The two flipper children's layouts; both have a start time, a progress bar and a title.
     */
    private val playingViewBinding: PlayingViewBinding = binding.playingView
    private val pausedViewBinding: PausedViewBinding = binding.pausedView

    /**
     * Setters write straight into the bound views. Initializers don't run setters, so views keep
     * their layout text until the first assignment.
     */
    var channelName: String? = ""
        set(value) {
            field = value
            // The backing field only echoes the value; the TextView is what shows it.
            playingViewBinding.txtChannelName.text = value
        }

    var channelNumber: String? = ""
        set(value) {
            field = value
            playingViewBinding.txtChannelNumber.text = value
        }

    /**
     * The empty initial value starts no request, because initializers don't run the setter.
     */
    var channelLogo: String? = ""
        set(value) {
            field = value
            playingViewBinding.imgChannelLogo.apply {
                // Each assignment enqueues a new request on the shared loader with this ImageView
                // as its target; the 150 by 150 size limits the decoded image, not the view.
                val imageLoader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context).data(value).target(this)
                request.size(150, 150)
                imageLoader.enqueue(request.build())
            }
        }

    /**
     * Written to both panels so whichever child the flipper shows has the same value.
     */
    var programStartTime: String = ""
        set(value) {
            field = value

            playingViewBinding.txtProgramStartTime.text = value
            pausedViewBinding.txtProgramStartTime.text = value
        }

    /**
     * Each ProgressBar clamps the value to its own 0-to-max range.
     */
    var programProgress: Int = 0
        set(value) {
            field = value

            playingViewBinding.progressProgram.progress = value
            pausedViewBinding.progressProgram.progress = value
        }

    var programTitle: String? = ""
        set(value) {
            field = value

            playingViewBinding.txtProgramTitle.text = value
            pausedViewBinding.txtProgramTitle.text = value
        }

    /**
     * Only the playing panel shows the description.
     */
    var programDescription: String? = ""
        set(value) {
            field = value

            playingViewBinding.txtProgramDescription.text = value
        }

    /**
     * Only the paused panel shows the end time.
     */
    var programEndTime: String = ""
        set(value) {
            field = value

            pausedViewBinding.txtProgramEndTime.text = value
        }

    /**
     * The current time belongs to the root binding, not to either panel's binding, so it is
     * written once whatever the state.
     */
    var currentTime: String = ""
        set(value) {
            field = value
            binding.txtCurrentTime.text = value
        }

    /**
     * PLAYING shows flipper child 0 and any other state shows child 1, so the child order in the
     * layout must match.
     */
    var playingState: PlayingState = PlayingState.PLAYING
        set(value) {
            field = value
            if (value == PlayingState.PLAYING) {
                binding.viewFlipper.displayedChild = 0
            } else {
                binding.viewFlipper.displayedChild = 1
            }
        }

    /**
     * With only two states, any value but PLAYING in the playingState setter means PAUSED.
     */
    enum class PlayingState {
        PLAYING, PAUSED
    }
}
