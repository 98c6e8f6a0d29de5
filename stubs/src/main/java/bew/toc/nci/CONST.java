// Stand-in for the maker's new-ID-card library: results of the match on card.
package bew.toc.nci;

public class CONST {
	public static final int MOC_HIT = 0;
	public static final int MOC_NO_HIT = 1;
	public static final int MOC_ERROR = -1;
}
