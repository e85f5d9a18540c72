package com.syvarix.syvarix

/** View ids under the name the code uses; the same values as R.id. */
typealias ViewIds = R.id
