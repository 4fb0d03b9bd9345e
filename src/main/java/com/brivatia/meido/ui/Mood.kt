/*
 * Links each mascot expression to a drawable resource id, which MeidoChan reads through res to
 * paint the image.
 */
package com.brivatia.meido.ui

import androidx.annotation.DrawableRes
import com.brivatia.meido.R

/**
 * Ekspresi Meido-chan. Tiap entri menunjuk gambar drawable `meido_<nama>`.
 */
enum class Mood(@DrawableRes val res: Int) {
    TENANG(R.drawable.meido_tenang),
    SENANG(R.drawable.meido_senang),
    TERTAWA(R.drawable.meido_tertawa),
    SEMANGAT(R.drawable.meido_semangat),
    KAGET(R.drawable.meido_kaget),
    SEDIH(R.drawable.meido_sedih),
    MENANGIS(R.drawable.meido_menangis),
    NGAMBEK(R.drawable.meido_ngambek),
    MARAH(R.drawable.meido_marah),
    MALU(R.drawable.meido_malu),
    SAYANG(R.drawable.meido_sayang),
    BANGGA(R.drawable.meido_bangga),
    BINGUNG(R.drawable.meido_bingung),
    /**
     * LOWBATT, MEMPROSES and ERROR are entries like any other and only change which image is
     * shown.
     */
    LOWBATT(R.drawable.meido_lowbatt),
    MEMPROSES(R.drawable.meido_memproses),
    ERROR(R.drawable.meido_error),
}
