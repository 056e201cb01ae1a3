package com.gardario.android.tvulite.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SQL selection with "?" placeholders and its argument list. Values never go into the
 * selection text itself.
 */
public class SelectionBuilder {

	/** conjunctions: 0 = AND, 1 = OR */
	private static final String[] CONJ = { " AND ", " OR " };

	/** operators: 0 is "=", 2 is ">", 6 is "LIKE" */
	private static final String[] OP = { " = ", " <> ", " > ", " >= ", " < ", " <= ", " LIKE " };

	private final StringBuilder selects = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	/**
	 * The conjunction of the first clause is ignored.
	 */
	public SelectionBuilder append(int conj, String column, int op, String value) {
		appendConj(conj);
		selects.append(column).append(OP[op]).append('?');
		args.add(value);
		return this;
	}

	/**
	 * Nests another builder's selection in parentheses. An empty one adds nothing.
	 */
	public SelectionBuilder append(int conj, SelectionBuilder sub) {
		if (sub.getSelects() != null) {
			appendConj(conj);
			selects.append('(').append(sub.selects).append(')');
			args.addAll(sub.args);
		}
		return this;
	}

	private void appendConj(int conj) {
		if (selects.length() > 0) {
			selects.append(CONJ[conj]);
		}
	}

	/**
	 * Null when nothing was appended.
	 */
	public String getSelects() {
		return selects.length() == 0 ? null : selects.toString();
	}

	public String[] getSelectArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}
