/*
 * Groups the error ids by the service call that returns them, each as a one-element string array
 * in a nested class. The same id, such as "E10001", appears in every group, so only the enclosing
 * class tells which call it came from.
 */
package com.gardario.android.tvulite.utility;

/**
 * Error ids answered by the account and billing services. Element 0 of each entry is the id.
 */
public class SsbErrorCode {

	public static class CreateAccount {
		public static final String[] E10001 = { "E10001" };
		public static final String[] E10002 = { "E10002" };
		public static final String[] E10003 = { "E10003" };
	}

	public static class RegisterCreditCard {
		public static final String[] E10001 = { "E10001" };
		public static final String[] E10002 = { "E10002" };
		public static final String[] E10003 = { "E10003" };
	}

	/**
	 * BuyTest shows that after a subscribe reply with E10006 or E10009 the error leads to the card
	 * form, and after E10001 it does not.
	 */
	public static class SsbSubscribe {
		public static final String[] E10001 = { "E10001" };
		public static final String[] E10002 = { "E10002" };
		public static final String[] E10003 = { "E10003" };
		public static final String[] E10004 = { "E10004" };
		public static final String[] E10005 = { "E10005" };
		public static final String[] E10006 = { "E10006" };
		public static final String[] E10007 = { "E10007" };
		public static final String[] E10008 = { "E10008" };
		public static final String[] E10009 = { "E10009" };
	}
}
