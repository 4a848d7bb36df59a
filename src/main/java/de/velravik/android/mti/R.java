package de.velravik.android.mti;

/**
 * Resource ids used by the library.
 */
public final class R {
	private R() {}

	public static final class string {
		public static int app_name = 2131951725;

		private string() {}
	}

	public static final class xml {
		public static int mti_fileprovider_filepaths = 2132148232;

		private xml() {}
	}
}
