package de.valleza.app

import kotlin.jvm.internal.Ref

internal fun reportFetchProgress(
    progress: (Float) -> Unit,
    total: Ref.LongRef,
    release: AppRelease,
) {
    // For example, 5 MB received of 20 MB gives 0.25; a size of zero yields NaN or infinity.
    progress((total.element.toFloat() / release.size.toFloat()))
}
