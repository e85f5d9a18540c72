/*
 * Orders NamedCode entries by name; compareValues puts null names first.
 */
package com.syvarix.syvarix.adapter

import com.syvarix.syvarix.billing.country.NamedCode

class CountryNameComparator : Comparator<NamedCode> {
    override fun compare(lhs: NamedCode, rhs: NamedCode): Int {
        return compareValues(lhs.name, rhs.name)
    }
}
