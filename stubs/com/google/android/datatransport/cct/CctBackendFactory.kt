// Stand-in for the data transport library's CCT backend factory.
package com.google.android.datatransport.cct

open class CctBackendFactory
