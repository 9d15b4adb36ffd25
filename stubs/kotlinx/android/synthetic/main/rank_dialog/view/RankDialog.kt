// Stand-in for the kotlin-android-extensions synthetic view properties of layout rank_dialog (the
// plugin cannot run under Maven): one property per id the code uses.
package kotlinx.android.synthetic.main.rank_dialog.view

import android.view.View
import com.zenvatix.vkkast.R

val View.rateLayout: View get() = findViewById<View>(R.id.rateLayout)!!
