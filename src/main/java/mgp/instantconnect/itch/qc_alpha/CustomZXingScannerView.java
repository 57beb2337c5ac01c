package mgp.instantconnect.itch.qc_alpha;

import android.content.Context;

import me.dm7.barcodescanner.core.ViewFinderView;

// The view finder drawn over the camera preview; the library's ViewFinderView draws it.
public class CustomZXingScannerView extends ViewFinderView {

    /**
     * Built from code only; inflating from XML needs a (Context, AttributeSet) constructor.
     */
    public CustomZXingScannerView(Context context) {
        super(context);
    }

}
