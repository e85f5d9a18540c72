package external.android.adapter.helper

/**
 * Listener type of PatternViewPagerFragment.pageListener; the code declares the field and calls
 * nothing on it, so the type has no members.
 */
interface PageListener
