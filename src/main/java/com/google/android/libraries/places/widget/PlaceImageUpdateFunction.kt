package com.google.android.libraries.places.widget

import com.google.android.libraries.places.internal.zzow

/** Runs the fragment's image update on the fragment view's message queue. */
internal class PlaceImageUpdateFunction(
  private val fragment: PlaceDetailsCompactFragment
) : (zzow) -> Unit {
  override fun invoke(image: zzow) {
    // Throws if the fragment has no view yet; post runs the update on the view's thread.
    fragment.requireView().post { fragment.updateImage(image) }
  }
}
