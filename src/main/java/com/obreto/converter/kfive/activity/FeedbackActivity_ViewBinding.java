/*
 * Wires FeedbackActivity's view fields and its submit click handler to views found under a root
 * view, and undoes that wiring in unbind. The binding holds the target until unbind is called
 * once.
 */
package com.obreto.converter.kfive.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obreto.converter.kfive.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
    private FeedbackActivity target;

    /**
     * Kept so that unbind can detach the click listener from the submit button.
     */
    private View view7f08006e;

    public FeedbackActivity_ViewBinding(FeedbackActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws if the id is missing or the view has another type, so a layout change
        // shows up here at bind time.
        target.etContent = Utils.findRequiredViewAsType(source, R.id.etContent, "field 'etContent'", EditText.class);
        target.etContent1 = Utils.findRequiredViewAsType(source, R.id.etContent1, "field 'etContent1'", EditText.class);
        target.tui = Utils.findRequiredViewAsType(source, R.id.tui, "field 'tui'", ImageView.class);
        target.bannerView = Utils.findRequiredViewAsType(source, R.id.bannerView, "field 'bannerView'", FrameLayout.class);
        view = Utils.findRequiredView(source, R.id.btnSubmit, "method 'onViewClick'");
        view7f08006e = view;
        // The debouncing listener drops rapid repeat taps before forwarding to onViewClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        FeedbackActivity target = this.target;
        // A second unbind fails here, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etContent = null;
        target.etContent1 = null;
        target.tui = null;
        target.bannerView = null;

        view7f08006e.setOnClickListener(null);
        view7f08006e = null;
    }
}
