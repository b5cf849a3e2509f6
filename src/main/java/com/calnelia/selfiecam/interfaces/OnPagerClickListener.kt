/*
 * Callback with one parameterless method, invoked by whoever holds it.
 */
package com.calnelia.selfiecam.interfaces

interface OnPagerClickListener {
    fun onclick()
}
