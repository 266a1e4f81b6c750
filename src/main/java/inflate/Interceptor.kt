/*
 * Runs view creation as a chain. InterceptingFactory, installed as a LayoutInflater.Factory2,
 * wraps each tag in an InflateRequest and starts an InterceptorChain at index 0. Each interceptor
 * gets a chain one step further along and may rewrite the request or the result. Past the last
 * interceptor, the request's own fallback creator builds the view. The resulting view goes back to
 * the inflater, and a null view lets the inflater build it by other means.
 */
package inflate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

/** A step of view creation: it can change the request, or the view that the later steps make. */
interface Interceptor {
    fun intercept(chain: Chain): InflateResult

    interface Chain {
        fun request(): InflateRequest
        fun proceed(request: InflateRequest): InflateResult
    }
}

/** Makes the view when no interceptor did. */
fun interface FallbackViewCreator {
    fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet?): View?
}

/**
 * Each chain step is immutable. Proceed makes a new step at index + 1 rather than changing this
 * one, so proceeding twice runs the later steps twice. With two interceptors, chain 0 calls the
 * first, its chain 1 calls the second, and chain 2, past the list, calls the creator.
 */
private class InterceptorChain(private val interceptors: List<Interceptor>, private val index: Int, private val request: InflateRequest) : Interceptor.Chain {
    override fun request() = request

    /**
     * The creator and its arguments come from the request passed in, not the one this step was
     * built with, so a request rewritten by an interceptor is what the final creator sees.
     */
    override fun proceed(request: InflateRequest): InflateResult =
        if (index < interceptors.size) interceptors[index].intercept(InterceptorChain(interceptors, index + 1, request))
        else InflateResult(request.fallbackViewCreator.onCreateView(request.parent, request.name, request.context, request.attrs),
            request.name, request.context, request.attrs)
}

/**
 * The inflater's hook: each view of a layout is made through the interceptors, then by [fallback],
 * else by the inflater itself (framework views by their short name, others by their class).
 */
class InterceptingFactory(private val interceptors: List<Interceptor>, private val fallback: FallbackViewCreator) : LayoutInflater.Factory2 {
    /**
     * Tries the supplied fallback first; the inflater builds the view only when that returns null.
     * A dotted name is a full class name, and a failure there is not caught. A bare name is tried
     * with each prefix in turn, with failures swallowed, so Button becomes android.widget.Button
     * and an unknown bare name yields null.
     */
    private val creator = FallbackViewCreator { parent, name, context, attrs ->
        fallback.onCreateView(parent, name, context, attrs) ?: LayoutInflater.from(context).run {
            if ('.' in name) createView(name, null, attrs)
            else PREFIXES.firstNotNullOfOrNull { prefix -> runCatching { createView(name, prefix, attrs) }.getOrNull() }
        }
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // The fragment system makes its own containers.
        if (name == "fragment" || name.endsWith("FragmentContainerView")) return null
        // The request carries creator, not fallback, so the end of the chain also gets the
        // inflater's own lookup.
        val request = InflateRequest(name, context, attrs, parent, creator)
        return InterceptorChain(interceptors, 0, request).proceed(request).view
    }

    /**
     * The older Factory entry point has no parent view and goes through the same path.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? = onCreateView(null, name, context, attrs)

    private companion object {
        // Tried in this order; the first package that holds the class wins.
        val PREFIXES = listOf("android.widget.", "android.view.", "android.webkit.")
    }
}
