package app.dranera.android

/** A file that the Mac offers for download. */
data class Offer(val id: String, val name: String, val size: Long)
