package ids

/** View ids under the name the code imports (ids.LayoutIds); the same values as R.id. */
typealias LayoutIds = com.syvarix.syvarix.R.id
