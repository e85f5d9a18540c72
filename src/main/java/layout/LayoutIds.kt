package layout

/** View ids under the name the code imports (layout.LayoutIds); the same values as R.id. */
typealias LayoutIds = com.syvarix.syvarix.R.id
