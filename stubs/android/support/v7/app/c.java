package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated support AlertDialog android.support.v7.app.c and its builder
 * c.a, which cannot be had here: a framework android.app.AlertDialog, and a builder that hands
 * each setting on to it. The buttons carry the framework's words (OK, Cancel).
 */
public class c extends android.app.AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/**
	 * The builder. b(message) sets the message, a(view) the content view, a(click) the positive
	 * button (OK), b(click) the negative button (Cancel), a(cancel) the cancel listener, a() makes
	 * the dialog cancelable; b() builds the dialog.
	 */
	public static class a {

		private final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable;

		public a(Context context) {
			this.context = context;
		}

		public a a() {
			cancelable = true;
			return this;
		}

		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			}
			if (cancelable) {
				dialog.setCancelable(true);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
