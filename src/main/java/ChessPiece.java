/**
 * One piece on the board. Board uses colour -1 with type "X" as the empty-square sentinel.
 */
public class ChessPiece {
	
	/**
	 * 0 or 1, or -1 for the sentinel.
	 */
	public int color;
	/**
	 * "K", "Q", "R", "B", "N" or "P", or "X" for the sentinel.
	 */
	public String type;
	/**
	 * An unmoved king or rook may castle; squareClicked clears it when the piece moves.
	 */
	public boolean canCastle = true;
	/**
	 * Set by squareClicked on a pawn's double step, cleared before the next move.
	 */
	public boolean canEnPassant = false;
	
	public ChessPiece(int color, String type){
		this.color = color;
		this.type = type;
	}
}
