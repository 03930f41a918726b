/*
 * Declares one custom permission name as a nested string constant.
 */
package com.draroto.activity;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.draroto.activity.permission.JPUSH_MESSAGE";
	}
}
