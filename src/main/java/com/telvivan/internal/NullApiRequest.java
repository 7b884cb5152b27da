package com.telvivan.internal;

final class NullApiRequest extends ExView {
	protected NullApiRequest() {
		super(null,null,null);
	}
}
