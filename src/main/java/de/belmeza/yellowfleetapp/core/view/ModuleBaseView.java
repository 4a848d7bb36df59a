/*
 * Abstract view showing one ModuleItem: it fills CustomBaseView's performInit hook with a default
 * background and clickability, and holds the module given to setModule so subclasses can lay it
 * out and draw it.
 */
package de.belmeza.yellowfleetapp.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;

abstract public class ModuleBaseView extends CustomBaseView {
	/**
	 * Stays null until setModule is called.
	 */
	protected ModuleItem mModule;

	public ModuleBaseView(Context context) {
		super(context);
	}

	public ModuleBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModuleBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModuleBaseView(Context context, AttributeSet attrs, int defStyleA, int defStyleB) {
		super(context, attrs, defStyleA, defStyleB);
	}

	@Override
	protected void performInit(Context context, AttributeSet attrs, int defStyleA, int defStyleB) {
		// Applied only when XML or a style gave no background.
		if (getBackground() == null) {
			TypedValue attr = new TypedValue();
	        // With resolveRefs false, a reference attribute leaves its resource id in attr.data,
	        // which is then used as the background resource.
	        boolean b = context.getTheme().resolveAttribute(R.attr.yfCIButtonBackground, attr, false);

	        if (b)
	        	setBackgroundResource(attr.data);
	        else
	        	setBackgroundColor(ImageManipulation.getColor(context, ConfigurationManager.GlobalUITheme.get() ? R.color.gray_f : R.color.gray_4));
		}

		// Makes the view receive click events and pressed state without extra setup in subclasses.
		setClickable(true);
	}

	/**
	 * Setter / Getter methods
	 */
	public void setModule(ModuleItem module) {
		mModule = module;
	}

	public ModuleItem getModule() {
		return mModule;
	}
}
