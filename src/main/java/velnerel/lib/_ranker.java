package velnerel.lib;

/**
 * One row of a rank list: rank, player name (null for an empty row) and score.
 */
public class _ranker
{
	public int nRank;
	public String strName;
	public int nScore;
}
