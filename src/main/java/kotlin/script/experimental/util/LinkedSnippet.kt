/*
 * Helpers over LinkedSnippet chains that may be null: toList follows previous links from the
 * receiver and then reverses, so results run oldest first, and a null receiver gives an empty
 * list.
 */
package kotlin.script.experimental.util

fun <T> LinkedSnippet<T>?.toList(): List<T> = toList { it }

fun <T, R> LinkedSnippet<T>?.toList(mapper: (T) -> R): List<R> =
    ArrayList<R>().also { list ->
        var snippet: LinkedSnippet<T>? = this
        while (snippet != null) {
            list.add(mapper(snippet.get()))
            snippet = snippet.previous
        }
        list.reverse()
    }

fun <T> LinkedSnippet<T>?.get(): T? = this?.get()

fun <T> LinkedSnippetImpl<T>?.add(value: T): LinkedSnippetImpl<T> =
    LinkedSnippetImpl(value, this)
