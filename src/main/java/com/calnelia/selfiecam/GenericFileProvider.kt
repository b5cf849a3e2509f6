package com.calnelia.selfiecam

import android.support.v4.content.FileProvider

/**
 * GalleryActivity gets share URIs through FileProvider.getUriForFile with the authority
 * "com.calnelia.selfiecam.genericfileprovider".
 */
class GenericFileProvider : FileProvider()
