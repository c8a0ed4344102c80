package com.telsarix.enginesdk;

import android.content.ContextWrapper;

/**
 * A context with no base, used only as a distinct probe value when the symbol tables are built.
 */
public class DummyContext extends ContextWrapper {
	public DummyContext() {
		super(null);
	}
}
