package com.beldevex.dbo.datasets;

/**
 * Dataset request errors.
 */
public class EDSException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EDSException(String msg) {
		super(msg);
	}

	/** A column of the request is wrong. */
	public static class ECVRColumnException extends EDSException {
		private static final long serialVersionUID = 1L;
		private final String m_column;

		public ECVRColumnException(String msg, String column) {
			super(msg);
			m_column = column;
		}

		public String getColumn() {
			return m_column;
		}

		/** The dataset has no such column. */
		public static class EColumnNotFound extends ECVRColumnException {
			private static final long serialVersionUID = 1L;

			public EColumnNotFound(String column) {
				super("Column not found: " + column, column);
			}
		}
	}
}
