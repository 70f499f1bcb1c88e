/*
 * Shows a text-entry dialog whose settings come from the argument Bundle built by
 * PlatformUtility.cppShowSoftwareKeyboard, and returns the result to the native side through
 * JetJniLib.retSoftwareKeyboard. The confirm button returns the text, while the cancel button and
 * cancelling both return null. The optional listener hears onOpen when the dialog is built and
 * onClose after each result.
 */
package com.meldavex.jet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.WindowManager;
import android.widget.EditText;

public class TextDialogFragment extends DialogFragment {

	public interface SoftwareKeyboardListener {
		public void onOpen();
		public void onClose();
	}

	private SoftwareKeyboardListener listener = null;

	private EditText editText = null;

	/**
	 * ソフトキーボード　開閉リスナをセットする。
	 *
	 * @param listener 開閉リスナ
	 */
	public void setListener(SoftwareKeyboardListener listener) {
		this.listener  = listener;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling with the back key or an outside touch reports null, as the cancel button
		// does.
		JetJniLib.retSoftwareKeyboard(null);
		if (listener != null) {
			listener.onClose();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (listener != null) {
			// onOpen fires when the dialog is built, before any input.
			listener.onOpen();
		}
		Bundle args = getArguments();


		final int type = args.getInt("type");
		final int length = args.getInt("length");
		final String title = args.getString("title");
		final String input = args.getString("input");
		final boolean multi = args.getBoolean("multi");

		editText = new EditText(getActivity());
		int inputType;
		// type 3 gives a number field, 4 a password field, and any other value plain text.
		switch (type) {
		case 3:
			inputType = InputType.TYPE_CLASS_NUMBER;
			break;
		case 4:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		default:
			inputType = InputType.TYPE_CLASS_TEXT;
			break;
		}

		if(multi) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editText.setInputType(inputType);
		editText.setText(input);

		// The length filter caps the whole text at length characters, and the second filter drops
		// characters not allowed for type.
		InputFilter[] filterArray = {
				new InputFilter.LengthFilter(length),
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {
						// Spanned input, such as text the keyboard is still composing, passes
						// through unfiltered.
						if (source instanceof Spanned) {
							return source;
						}

						String filterStr = null;
						switch (type) {
						case 1:
							// カナ
							filterStr = "[ぁ-ヾ　]";
							break;
						case 2:
							// 半角英数字記号
							filterStr = "[ -~]";
							break;
						case 3:
							// 数字
							filterStr = "[0-9]";
							break;
						case 4:
							// パスワード（半角英数字記号扱い）
							filterStr = "[!-~]";
							break;
						default:
							// すべて
							filterStr = "[ -\u25ef\u3000-\u9fa0\uff01-\uffee\u2640\u2642\u2660-\u266f]";
							break;
						}

						StringBuilder sb = new StringBuilder();
						// Each character is tested alone against the character class for the type
						// and kept only if it matches. The rebuilt string replaces the inserted
						// text.
						for (int i = start; i < end; i++) {
							String charStr = String.valueOf(source.charAt(i));
							if (charStr.matches(filterStr)) {
								sb.append(charStr);
							}
						}
						return sb.toString();
				}
		    } };
		editText.setFilters(filterArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setPositiveButton("決定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JetJniLib.retSoftwareKeyboard(editText.getText()
								.toString());
						if (listener != null) {
							listener.onClose();
						}
					}
				});
		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						JetJniLib.retSoftwareKeyboard(null);
						if (listener != null) {
							listener.onClose();
						}
					}
				});
		builder.setView(editText);

		Dialog dialog = builder.create();
		// ALWAYS_HIDDEN keeps the keyboard from opening by itself, and ADJUST_PAN shifts the
		// window instead of resizing it.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		return dialog;
	}
}
