package com.calnelia.selfiecam.activity

const val LAST_CAMERA = "LAST_CAMERA"
const val REQUEST_CODE = 1001

/**
 * Each capture state has its own value, so the states can be compared as distinct.
 */
const val AF_TRIGGER_STATE = 1

const val AE_TRIGGER_STATE = 2

const val STILL_IMAGE_STATE = 3
