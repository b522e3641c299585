/*
 * Holds an 8x8 chess position and its turn state for a Swing panel, turns mouse clicks into moves
 * checked against chess rules, and paints the board with its highlights and dialogs. The grid is
 * stored as pieces[row][column] but is read and written through pieceAt(x, y) and setPieceAt(x,
 * y), where an empty square, or one past the upper edge, reads as a color -1 sentinel piece.
 * squareClicked selects a piece and then, on the next click, asks isValidGameMove about the move.
 * It then applies the move, flips thisMove and refreshes inCheck, or it opens the promotion
 * chooser that promotionClicked completes. Move tests and check detection rearrange the board for
 * a while, so squareClicked, drawGrid and isInCheckmate snapshot it with copyPieces and reassign
 * pieces afterwards. exportGameData and openGameData turn the position into a 72-character text
 * and back.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.time.LocalTime;

import javax.swing.JPanel;

/**
 * Color 0 starts on rows 6 and 7 and moves toward row 0, color 1 starts on rows 0 and 1 and moves
 * toward row 7, and -1 marks an empty square.
 */
public class Board extends JPanel{
	
	/**
	 * Recomputed on every paint as the smaller panel side divided by 8, e.g. 800 px gives 100;
	 * fonts and dialog borders scale from it.
	 */
	public int squareSize = 100;
	/**
	 * Color whose turn it is, 0 or 1; it also picks the promotion glyphs and the color of the
	 * promoted piece.
	 */
	public int thisMove = 0;
	/**
	 * (10, 10) means nothing is selected; it lies off the board, so pieceAt returns the sentinel
	 * there and any move test from it fails.
	 */
	public Point clickedSquare = new Point(10, 10);
	/**
	 * Indexed by color; a true entry makes isValidGameMove reject moves that leave that side in
	 * check and makes drawGrid paint that king red.
	 */
	public boolean[] inCheck = {false, false};
	public boolean promotionShown = false;
	/**
	 * Column and row of the pawn awaiting promotion, set by squareClicked together with
	 * promotionShown.
	 */
	private int[] promotionLoc = {};
	private Font pieceFont = new Font("SansSerif", Font.PLAIN, (int)(squareSize * 0.64));
	/**
	 * Pixel origin that centers the grid; drawGrid and drawPieces recompute it on each paint, e.g.
	 * a 1000x800 panel gives 100 and 0.
	 */
	public int xOffset;
	public int yOffset;
	/**
	 * Either flag shows the same file-name dialog drawn by saveGame.
	 */
	public boolean saveShown = false, openShown = false;
	public boolean saveTyping = false;
	/**
	 * Drawn in the dialog, followed by a bar and underlined while saveTyping is true.
	 */
	public String saveTyped = "";
	public boolean saveCanType = true;
	// empty square = color -1
	public ChessPiece[][] pieces = {{cp(1, "R"), cp(1, "N"), cp(1, "B"), cp(1, "Q"), cp(1, "K"), cp(1, "B"), cp(1, "N"), cp(1, "R")},
			{cp(1, "P"), cp(1, "P"), cp(1, "P"), cp(1, "P"), cp(1, "P"), cp(1, "P"), cp(1, "P"), cp(1, "P")},
			{null, null, null, null, null, null, null, null},
			{null, null, null, null, null, null, null, null},
			{null, null, null, null, null, null, null, null},
			{null, null, null, null, null, null, null, null},
			{cp(0, "P"), cp(0, "P"), cp(0, "P"), cp(0, "P"), cp(0, "P"), cp(0, "P"), cp(0, "P"), cp(0, "P")},
			{cp(0, "R"), cp(0, "N"), cp(0, "B"), cp(0, "Q"), cp(0, "K"), cp(0, "B"), cp(0, "N"), cp(0, "R")}};
	
	private ChessPiece cp(int color, String type){
		return new ChessPiece(color, type);
	}
	
	@Override
	public void paintComponent (Graphics g) {
		super.paintComponent(g);
		//Draw
		drawOnCanvas(g);
	}
	
	/**
	 * Centers the text both ways in r: x leaves equal space on each side of the string width, and
	 * y centers the font's line height, then adds the ascent because drawString takes the
	 * baseline. drawFont stays set on g afterwards.
	 */
	private void drawCenteredString(Graphics g, Font drawFont, String drawText, Rectangle r) {
	    // Get the FontMetrics
		FontMetrics metrics = g.getFontMetrics(drawFont);
	    // Determine the X coordinate for the text
	    int x = r.x + (r.width - metrics.stringWidth(drawText)) / 2;
	    // Determine the Y coordinate for the text
	    int y = r.y + (r.height - metrics.getHeight()) / 2 + metrics.getAscent();
	    // Set the font
	    g.setFont(drawFont);
	    // Draw the String
	    g.drawString(drawText, x, y);
	}
	
	/**
	 * Color 0 gets the U+2654 to U+2659 glyphs and other colors U+265A to U+265F; any other type,
	 * including the sentinel's X, gives an empty string, so nothing is drawn.
	 */
	private String convertTypeToUnicode(String type, int color) {
		switch(type) {
			case "K":
				return color == 0?"\u2654":"\u265A";
			case "Q":
				return color == 0?"\u2655":"\u265B";
			case "R":
				return color == 0?"\u2656":"\u265C";
			case "B":
				return color == 0?"\u2657":"\u265D";
			case "N":
				return color == 0?"\u2658":"\u265E";
			case "P":
				return color == 0?"\u2659":"\u265F";
		}
		return "";
	}
	
	/**
	 * Passing -1 tests for an empty square, since pieceAt returns a color -1 sentinel for null and
	 * off-board squares.
	 */
	private boolean spaceOccupiedByColour(int x, int y, int color) {
		return pieceAt(x, y).color == color;
	}
	
	/**
	 * First tries the king's steps, then every move of every piece of that color, applying each
	 * valid one to the live board and testing isInCheck. Each failed try is undone by swapping in
	 * the backup and taking a fresh copy, so the next try starts from the entry position.
	 */
	public boolean isInCheckmate(int color) {
		// The copy is shallow, so the backup shares its ChessPiece objects with the live board.
		ChessPiece[][] cpBefore = copyPieces();
		boolean inCheckmate = true;
		int[] king = {0, 0};
		// Scans column by column; break leaves only the row loop, and if no king of this color
		// exists, king stays at (0, 0).
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				if (pieceAt(x, y).type.equals("K") && pieceAt(x, y).color == color) {
					king = new int[] {x, y};
					break;
				}
			}
		}
		
		// Check if King can move anywhere
		for (int x=-1; x<2; x++) {
			// pieceAt and setPieceAt only bound-check the upper end, and above it pieceAt gives the
			// empty sentinel, so the tries are kept on the board at both ends here.
			if (king[0]+x >= 0 && king[0]+x < 8) {
				for (int y=-1; y<2; y++) {
					if (king[1]+y >= 0 && king[1]+y < 8) {
						if (isValidGameMove(king[0], king[1], king[0]+x, king[1]+y, "")) {
							setPieceAt(king[0]+x, king[1]+y, pieceAt(king[0], king[1]));
							setPieceAt(king[0], king[1], null);
							// After an escape the king has left its square, so the remaining king
							// tries find an empty start and fail; the final restore undoes the
							// move.
							if (!isInCheck(color)) {
								inCheckmate = false;
								break;
							}
							pieces = cpBefore;
							// Keep the backup separate from the board being tested
							cpBefore = copyPieces();
						}
					}
				}
			}
		}
		// Reached only if no king step escapes; the king is tried again here as an ordinary piece.
		if (inCheckmate) {
			// Check if any other pieces can move out of check
			for (int x=0; x<8; x++) {
				for (int y=0; y<8; y++) {
					if (pieceAt(x,y).color == color) {
						for (int toX=0; toX<8; toX++) {
							for (int toY=0; toY<8; toY++) {
								// Any valid move counts, so capturing the checking piece or
								// blocking its path also escapes.
								if (isValidGameMove(x, y, toX, toY, "")) {
									// Move the piece
									setPieceAt(toX, toY, pieceAt(x,y));
									setPieceAt(x, y, null);
									if (!isInCheck(color)) {
										inCheckmate = false;
										break;
									}
									pieces = cpBefore;
									cpBefore = copyPieces();
								}
							}
							// These breaks carry a found escape out through each loop level.
							if (!inCheckmate) {
								break;
							}
						}
					}
					if (!inCheckmate) {
						break;
					}
				}
				if (!inCheckmate) {
					break;
				}
			}
		}
		// Restores the entry position whichever way the search ended.
		pieces = cpBefore;
		return inCheckmate;
	}
	
	/**
	 * Finds the king of this color, then asks whether any opposing piece has a valid move onto its
	 * square. Because the target square holds the king, the en passant and castling branches that
	 * change the board do not complete here, so no snapshot is taken.
	 */
	private boolean isInCheck(int color) {
		int[] king = {0, 0};
		boolean kingInCheck = false;
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				if (pieceAt(x, y).type.equals("K") && pieceAt(x, y).color == color) {
					king = new int[] {x, y};
					break;
				}
			}
		}
		
		// Each attacker is tested by its own movement rules, so sliding pieces need a clear path;
		// break ends only the row loop, but the flag stays set.
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				if (pieceAt(x, y).color != color && pieceAt(x, y).color != -1) {
					if (isValidGameMove(x, y, king[0], king[1], "")) {
						kingInCheck = true;
						break;
					}
				}
			}
		}
		
		return kingInCheck;
	}
	
	/**
	 * Steps current one unit toward end, e.g. (4, 2) gives 3 and (4, 6) gives 5; equal values give
	 * current - 1, so the callers in this class pass distinct values.
	 */
	public int nextAfterInt(int current, int end) {
		return end>current?current+1:current-1;
	}
	
	/**
	 * Clears the flag on every pawn, so that only the piece squareClicked flags after this call
	 * can be taken en passant, and only on the next move.
	 */
	private void falseEnPassants() {
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				if (pieceAt(x,y).type.equals("P")) {
					pieceAt(x,y).canEnPassant = false;
				}
			}
		}
	}
	
	/**
	 * Not a pure test: an en passant capture removes the taken pawn, and a valid castle moves the
	 * rook. Callers that only want an answer must snapshot with copyPieces and restore afterwards.
	 */
	private boolean isValidGameMove(int x, int y, int toX, int toY, String type) {
		// We assume the first square is selected and not null
		boolean isValid = false;
		// An empty or off-board start yields the sentinel, whose X type falls to default and stays
		// invalid.
		ChessPiece thisPiece = pieceAt(x, y);
		// Only the rook branch uses it: it stays true unless a square between start and target is
		// occupied.
		boolean pathClear = true;
		
		// A non-empty type overrides the piece's own type (used by the queen)
		switch(type.length() > 0 ? type : thisPiece.type) {
			// Only color 0 from row 6 or color 1 from row 1 may advance two; otherwise a straight
			// move is one row forward onto an empty square.
			case "P":
				if (toX == x) {
					// Can only move two spaces forward on first turn
					if ((toY-y == 2 && thisPiece.color == 1) || (y-toY == 2 && thisPiece.color == 0)) {
						if ((thisPiece.color == 0 && y == 6) || (thisPiece.color == 1 && y == 1)) {
							// The square passed over and the destination must both be empty.
							if (spaceOccupiedByColour(toX, toY, -1) && spaceOccupiedByColour(toX, (y + toY)/2, -1)) {
								isValid = true;
							}
						}
					}
					// Normal forward move
					else if ((toY-y == 1 && thisPiece.color == 1) || (y-toY == 1 && thisPiece.color == 0)) {
						if (spaceOccupiedByColour(toX, toY, -1)) {
							isValid = true;
						}
					}
				}
				// Take diagonally
				else if ((toY-y == 1 && thisPiece.color == 1) || (y-toY == 1 && thisPiece.color == 0)) {
					// Exactly one column sideways; a plain capture needs an enemy piece on the
					// target, and otherwise only en passant can make it valid.
					if (Math.abs(toX-x) == 1) {
						if (!spaceOccupiedByColour(toX, toY, thisPiece.color==0?1:0)) {
							isValid = false;
							// En passant lands on row 5 for color 1 or row 2 for color 0, behind a
							// flagged enemy pawn beside the mover at (toX, y). E.g. a color 0 pawn
							// that went from row 6 to 4 can be taken by a color 1 pawn on row 4
							// moving to row 5.
							if ((thisPiece.color == 1 && toY == 5) || (thisPiece.color == 0 && toY == 2)) {
								if (pieceAt(toX, y).color != thisPiece.color && pieceAt(toX, y).type.equals("P") && pieceAt(toX,y).canEnPassant) {
									isValid = true;
									// Take the pawn behind
									setPieceAt(toX, y, null);
								}
							}
						}
						else {
							isValid = true;
						}
					}
				}
				break;
			// The loops check only the squares strictly between start and target, walking up from
			// the lower index; a move along neither line fails.
			case "R":
				if (toX == x) {
					if (y > toY) {
						for (int i=toY+1; i<y; i++) {
							pathClear = spaceOccupiedByColour(toX, i, -1);
							if (!pathClear) {
								break;
							}
						}
					}
					else {
						for (int i=y+1; i<toY; i++) {
							pathClear = spaceOccupiedByColour(toX, i, -1);
							if (!pathClear) {
								break;
							}
						}
					}
				}
				else if (toY == y) {
					if (x > toX) {
						for (int i=toX+1; i<x; i++) {
							pathClear = spaceOccupiedByColour(i, toY, -1);
							if (!pathClear) {
								break;
							}
						}
					}
					else {
						for (int i=x+1; i<toX; i++) {
							pathClear = spaceOccupiedByColour(i, toY, -1);
							if (!pathClear) {
								break;
							}
						}
					}
				}
				else {
					pathClear = false;
				}
				// A clear path still fails on a target holding the mover's own color, which also
				// rejects staying in place.
				if (pathClear) {
					pathClear = !spaceOccupiedByColour(toX, toY, thisPiece.color);
				}
				isValid = pathClear;
				break;
			case "N":
				if ((Math.abs(toX - x) == 2 && Math.abs(toY - y) == 1) || (Math.abs(toX-x) == 1 && Math.abs(toY-y) == 2)) {
					isValid = !spaceOccupiedByColour(toX, toY, thisPiece.color);
				}
				break;
			case "K":
				// A one-square step is tested by placing the king on the target, calling isInCheck
				// and restoring, even when the side is not flagged in check.
				if (Math.abs(toX - x) < 2 && Math.abs(toY - y) < 2) {
					isValid = !spaceOccupiedByColour(toX, toY, thisPiece.color);
					if (isValid) {
						// Check if King has moved in check
						ChessPiece[][] cpBefore = copyPieces();
						
						setPieceAt(toX, toY, pieceAt(x, y));
						setPieceAt(x, y, null);
						if (isInCheck(thisPiece.color)) isValid = false;
						pieces = cpBefore;
					}
				}
				else {
					// Check castle
					if (Math.abs(toX - x) == 2 && toY == y) {
						if (pieceAt(x, y).canCastle && !isInCheck(thisPiece.color)) {
							// Check other piece
							boolean canCastle = false;
							if (toX == 2) {
								canCastle = pieceAt(0, toY).canCastle && pieceAt(0, toY).type.equals("R");
							}
							else {
								canCastle = pieceAt(7, toY).canCastle && pieceAt(7, toY).type.equals("R");
							}
							if (canCastle) {
								// The square the king passes over must be empty, and the king must
								// be able to step safely onto it.
								if (spaceOccupiedByColour(nextAfterInt(x, toX), toY, -1) && isValidGameMove(x, y, nextAfterInt(x, toX), toY, "")) {
									// Check space is empty
									if (spaceOccupiedByColour(toX, toY, -1)) {
										// Check piece not in check in spot
										ChessPiece[][] cpBefore = copyPieces();
										
										// If the king is safe on the target, the board is restored
										// and only the rook is moved beside it, to column 3 or 5;
										// squareClicked moves the king itself.
										setPieceAt(toX, toY, pieceAt(x, y));
										setPieceAt(x, y, null);
										if (!isInCheck(thisPiece.color)) {
											pieces = cpBefore;
											isValid = true;
											if (toX == 2) {
												// The long side also needs column 1 to be empty; if
												// it is not, the rook stays and the move fails.
												if (spaceOccupiedByColour(1, toY, -1)) {
													ChessPiece rook = pieceAt(0, toY);
													setPieceAt(3, toY, rook);
													setPieceAt(0, toY, null);
												}
												else {
													isValid = false;
												}
											}
											else {
												ChessPiece rook = pieceAt(7, toY);
												setPieceAt(5, toY, rook);
												setPieceAt(7, toY, null);
											}
										}
										else {
											pieces = cpBefore;
										}
									}
								}
							}
						}
					}
				}
				break;
			case "B":
				// The walk stops one step short of the target and checks each square in between; a
				// blocked square sets newX to toX, which ends the loop with isValid false. E.g.
				// from (2, 7) to (5, 4) it checks (3, 6) and (4, 5).
				if (Math.abs(toX - x) == Math.abs(toY - y)) {
					int newX = x;
					int newY = y;
					while ((newX<toX-1 && x<toX) || (newX>toX+1 && x>toX)) {
						newX = nextAfterInt(newX, toX);
						newY = nextAfterInt(newY, toY);
						isValid = spaceOccupiedByColour(newX, newY, -1);
						if (!isValid) {
							newX = toX;
						}
					}
					// A single diagonal step has nothing in between, so the loop never runs; a
					// zero-length move skips both and stays invalid.
					if (Math.abs(toX - x) == 1) isValid = true;
				}
				if (isValid) {
					isValid = !spaceOccupiedByColour(toX, toY, thisPiece.color);
				}
				break;
			case "Q":
				// Passing R or B reuses those branches with the queen's square and color, and each
				// call runs the in-check test below on its own.
				isValid = isValidGameMove(x, y, toX, toY, "R") || isValidGameMove(x, y, toX, toY, "B");
				break;
			default:
				break;
		}
		// While the mover's side is flagged in check, an otherwise valid move must also leave it
		// out of check.
		if (isValid && thisPiece.color > -1 && inCheck[thisPiece.color]) {
			// Move piece and see if still in check
			ChessPiece[][] cpBefore = copyPieces();

			setPieceAt(toX, toY, pieceAt(x, y));
			setPieceAt(x, y, null);
			isValid = !isInCheck(thisPiece.color);
			pieces = cpBefore;
		}
		return isValid;
	}
	
	/**
	 * New row arrays hold the same ChessPiece objects, so restoring a copy undoes placements and
	 * removals but not changes to a piece's canCastle or canEnPassant fields.
	 */
	private ChessPiece[][] copyPieces() {
		ChessPiece[][] copy = new ChessPiece[8][8];
		for(int i=0; i<8; i++){
		    System.arraycopy(pieces[i], 0, copy[i], 0, pieces[i].length);
		}
		return copy;
	}
	
	private void deselect() {
		// Deselect and redraw
		clickedSquare = new Point(10, 10);
	}
	
	/**
	 * Draws a centered box a third of the panel in width and height, with a 2.5-pixel border, a
	 * title in its top ninth and a 2x2 grid of Q and N over R and B in thisMove's color.
	 * promotionClicked hit-tests the same cells.
	 */
	private void promotePiece(Graphics g) {
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		// Draw promotion box
		g.setColor(Color.green);
		g.fillRoundRect((int)(width/2.0 - width/6 - 2.5), (int)(height/2 - height/6 - 2.5), (int)(width/3.0 + 5.0), (int)(height/3.0 + 5.0), 10, 10);
		g.setColor(new Color(0, 160, 0));
		g.fillRoundRect((int)(width/2.0 - width/6), (int)(height/2 - height/6), (int)(width/3.0), (int)(height/3.0), 10, 10);
		g.setColor(Color.white);
		Rectangle r1 = new Rectangle((int)(width/2.0 - width/6), (int)(height/2 - height/6), (int)(width/3.0), (int)(height/9.0));
		drawCenteredString(g, new Font("SansSerif", Font.PLAIN, (int)(squareSize * 0.3)), "Promote piece", r1);
		
		// Draw promotion options
		g.setColor(Color.black);
		// E.g. on an 800-pixel-high panel the first option row starts near 329, and each row is a
		// ninth of the height.
		double yLoc = height/2 - height/5 + height/9;
		Rectangle r = new Rectangle((int)(width/2.0 - width/6), (int)yLoc, (int)(width/6), (int)(height/9.0));
		drawCenteredString(g, pieceFont, convertTypeToUnicode("Q", thisMove), r);
		r = new Rectangle((int)(width/2.0), (int)yLoc, (int)(width/6), (int)(height/9.0));
		drawCenteredString(g, pieceFont, convertTypeToUnicode("N", thisMove), r);
		yLoc = height/2 - height/5 + 2.0*height/9.0;
		r = new Rectangle((int)(width/2.0 - width/6), (int)yLoc, (int)(width/6), (int)(height/9.0));
		drawCenteredString(g, pieceFont, convertTypeToUnicode("R", thisMove), r);
		r = new Rectangle((int)(width/2.0), (int)yLoc, (int)(width/6), (int)(height/9.0));
		drawCenteredString(g, pieceFont, convertTypeToUnicode("B", thisMove), r);
	}
	
	/**
	 * Maps a click to a cell of the 2x2 option grid; on an 800-pixel-high panel row 0 spans about
	 * 329 to 418 and row 1 about 418 to 533. Clicks outside it change nothing, and the dialog
	 * stays open.
	 */
	public void promotionClicked(int clickX, int clickY) {
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		int x = -1;
		int y = -1;
		double yLoc = height/2 - height/5 + 2.0*height/9.0;
		if (clickY >= height/2 - height/5 + height/9 && clickY < yLoc) {
			y = 0;
		}
		else if (clickY >= yLoc && clickY < height/2 + height/6) {
			y = 1;
		}
		
		if (clickX >= width/2.0 - width/6 && clickX < width/2.0) {
			x = 0;
		}
		else if (clickX >= width/2.0 && clickX < width/2.0 + width/6) {
			x = 1;
		}
		
		if (x > -1 && y > -1) {
			String nPiece;
			if (y == 0) {
				nPiece = x == 0?"Q":"N";
			}
			else {
				nPiece = x == 0?"R":"B";
			}
			// Replaces the pawn with a new piece of the side that moved; only then are the check
			// flags recomputed and the turn passed, steps squareClicked held back while promotion
			// was pending.
			setPieceAt(promotionLoc[0], promotionLoc[1], cp(thisMove, nPiece));
			promotionShown = false;
			
			// Update check
			inCheck[thisMove] = isInCheck(thisMove);
			
			// Change turn
			thisMove = thisMove == 0?1:0;
			inCheck[thisMove] = isInCheck(thisMove);
		}
	}
	
	/**
	 * With nothing selected, a click on a piece of the side to move selects it; any other click
	 * tries a move from the selection and then always clears it. With nothing selected, the test
	 * starts from (10, 10) and fails.
	 */
	public void squareClicked(int x, int y) {
		if (pieceAt(x, y).color == thisMove && clickedSquare.x == 10) {
			// Select this square
			clickedSquare = new Point(x, y);
		}
		else {
			// The test may take a pawn en passant or move a rook, so the board is copied first
			ChessPiece[][] cpBefore = copyPieces();
			// Try and move from clickedSquare to x, y
			if (isValidGameMove(clickedSquare.x, clickedSquare.y, x, y, "")) {
				// Move piece
				
				// Check the move is not moving the piece into being in check
				ChessPiece newPiece = pieceAt(clickedSquare.x, clickedSquare.y);
				
				setPieceAt(x, y, newPiece);
				setPieceAt(clickedSquare.x, clickedSquare.y, null);
				
				// Restoring the snapshot undoes the move together with any pawn taken en passant
				// or rook moved by castling.
				if (isInCheck(thisMove)) {
					pieces = cpBefore;
				}
				else {
					// The flags change only once the move is taken
					falseEnPassants();
					// Flags any piece that moved two rows; the en passant test reads the flag only
					// on pawns.
					newPiece.canEnPassant = (Math.abs(y - clickedSquare.y) == 2);
					newPiece.canCastle = false;
					
					// If Pawn is on furthest rank along, prompt for promotion
					if (y == thisMove * 7 && newPiece.type.equals("P")) {
						promotionShown = true;
						promotionLoc = new int[] {x, y};
					}
					else {
						// Update check
						inCheck[thisMove] = false;
					
						// Change turn
						thisMove = thisMove == 0?1:0;
						inCheck[thisMove] = isInCheck(thisMove);
					}
				}
			}
			else {
				pieces = cpBefore;
			}
			deselect();
		}
	}
	
	/**
	 * Reading .color on a null entry throws, which routes empty squares to a fresh color -1, type
	 * X sentinel; changes made to that sentinel are never stored.
	 */
	private ChessPiece pieceAt(int x, int y) {
		// Get piece on board at x, y
		if (pieces.length > y && pieces[y].length > x) {
			try {
				int c = pieces[y][x].color;
			}catch (Exception e) {
				return new ChessPiece(-1, "X");
			}
			return pieces[y][x];
		}
		return new ChessPiece(-1, "X");
	}
	
	/**
	 * Writes past the upper edge are ignored.
	 */
	private void setPieceAt(int x, int y, ChessPiece piece) {
		// Set the piece at x, y on the board
		if (pieces.length > y && pieces[y].length > x) {
			pieces[y][x] = piece;
		}
	}
	
	/**
	 * Empty squares draw an empty string; the catch lets the remaining squares draw if one fails.
	 */
	private void drawPieces(Graphics g) {
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		xOffset = (int)((width - squareSize*8)/2.0);
		yOffset = (int)((height - squareSize*8)/2.0);
		
		g.setColor(Color.black);
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				try {
					Rectangle r = new Rectangle(x*squareSize + xOffset, y*squareSize + yOffset, squareSize, squareSize);
					drawCenteredString(g, pieceFont, convertTypeToUnicode(pieceAt(x,y).type, pieceAt(x,y).color), r);
				}catch(Exception e) {
					// Do nothing, square is empty
				}
			}
		}
	}
	
	/**
	 * Paints the squares column by column, marking the selection blue, a king in check red, a
	 * pending promotion green, and the targets of the selected piece with an overlay, then draws
	 * the pieces and prints the time taken.
	 */
	private void drawGrid(Graphics g) {
		LocalTime start, end;
		start = LocalTime.now();
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		xOffset = (int)((width - squareSize*8)/2.0);
		yOffset = (int)((height - squareSize*8)/2.0);
		
		Color c = Color.white;
		g.setColor(Color.white);
		boolean possMove;
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				// A move test may move pieces, so the board is copied for each square and restored
				// before anything is drawn from it.
				ChessPiece[][] cpBefore = copyPieces();
				
				if (clickedSquare.x != 10 && isValidGameMove(clickedSquare.x, clickedSquare.y, x, y, "")) {
					possMove = true;
				}
				else {
					possMove = false;
				}
				
				pieces = cpBefore;
				
				// Draw squares
				if (x == clickedSquare.x && y == clickedSquare.y) {
					g.setColor(Color.blue);
				}
				else if (pieceAt(x, y).type.equals("K") && inCheck[pieceAt(x, y).color]) {
					g.setColor(Color.red);
				}
				else if (promotionShown && promotionLoc[0] == x && promotionLoc[1] == y) {
					g.setColor(Color.green);
				}
				g.fillRect(x*squareSize + xOffset, y*squareSize + yOffset, squareSize, squareSize);
				if (possMove) {
					if (pieceAt(x,y).color != -1) {
						g.setColor(new Color(255, 64, 0));
					}
					else {
						g.setColor(new Color(0, 255, 255));
					}
					// Orange-red marks a capture and cyan an empty target; with squareSize 100 the
					// overlay is inset 10 and is 80 wide.
					g.fillRect(x*squareSize + xOffset+squareSize/10, y*squareSize + yOffset+squareSize/10, squareSize-squareSize/5, squareSize-squareSize/5);
				}
				// Sets the next square's base color, which also replaces any highlight color used
				// here. The color flips on each row but not at the end of a column, so column 1
				// starts on gray and the squares alternate.
				if (y != 7) {
					if (c == Color.white) {
						g.setColor(Color.gray);
						c = Color.gray;
					}else {
						g.setColor(Color.white);
						c = Color.white;
					}
				}
				else {
					g.setColor(c);
				}
			}
		}
		drawPieces(g);
		end = LocalTime.now();
		int e = end.getNano();
		double endn;
		// getNano gives the nanosecond within the current second, so an end reading below the
		// start means a second boundary passed.
		if (e<start.getNano()) {
			e = e + 1000000000; // will obviously take less than 1 second
		}
		// Nanoseconds to milliseconds, e.g. 2,500,000 prints 2.5.
		endn = (e - start.getNano()) / 1000000.0;
		System.out.println("Time taken to draw grid: "+endn+"ms");
	}
	
	/**
	 * Expects the layout of exportGameData: a 5-character prefix skipped without checking, a turn
	 * digit, two T/F check flags, then 64 letters column by column at index x*8 + y. Shorter text
	 * throws StringIndexOutOfBoundsException and a non-digit turn throws NumberFormatException,
	 * possibly after earlier fields were already changed.
	 */
	public void openGameData(String data) {
		// 5 for metadata
		String toOpen = data.substring(5);
		thisMove = Integer.parseInt(String.valueOf(toOpen.charAt(0)));
		inCheck[0] = toOpen.charAt(1) == 'T';
		inCheck[1] = toOpen.charAt(2) == 'T';
		toOpen = toOpen.substring(3);
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				String pieceLetter = String.valueOf(toOpen.charAt(x*8 + y));
				if (pieceLetter.equals("X")) {
					setPieceAt(x, y, null);
				}
				else {
					// Lowercase gives color 0 and uppercase color 1; pieces come fresh from cp, so
					// their castling and en passant flags are not read from the text.
					setPieceAt(x, y, cp(pieceLetter.toLowerCase().equals(pieceLetter)?0:1, pieceLetter.toUpperCase()));
				}
			}
		}
	}
	
	/**
	 * The starting position gives JCSF:0FF followed by RPXXXXpr for column 0, since each column is
	 * written from row 0 down and empty squares become X.
	 */
	public String exportGameData() {
		String savedGame = "JCSF:"+Integer.toString(thisMove);
		savedGame += inCheck[0]?"T":"F";
		savedGame += inCheck[1]?"T":"F";
		for (int x=0; x<8; x++) {
			for (int y=0; y<8; y++) {
				ChessPiece curPiece = pieceAt(x, y);
				if (curPiece.type.equals("X")) {
					savedGame += "X";
				}
				else {
					if (curPiece.color == 0) {
						savedGame += curPiece.type.toLowerCase();
					}
					else {
						savedGame += curPiece.type.toUpperCase();
					}
				}
			}
		}
		return savedGame;
	}
	
	/**
	 * Draws the file-name box over the middle third of the height and four fifths of the width,
	 * with the typed text centered below the title; it only paints.
	 */
	private void saveGame(Graphics g2) {
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		// Show "Save as" options on canvas
		g2.setColor(Color.black);
		g2.fillRoundRect((int)(width/10.0 - squareSize/20), (int)(height/3.0 - squareSize/20), (int)(4*width/5.0 + squareSize/10), (int)(height/3.0 + squareSize/10), 10, 10);
		g2.setColor(new Color(0, 160, 0));
		g2.fillRoundRect((int)(width/10.0), (int)(height/3.0), (int)(4*width/5.0), (int)(height/3.0), 10, 10);
		g2.setColor(Color.white);
		Rectangle r = new Rectangle((int)(width/10.0), (int)(height/3.0), (int)(4*width/5.0), (int)(height/6.0));
		drawCenteredString(g2, new Font("SansSerif", Font.PLAIN, (int)(squareSize * 0.3)), "File name", r);
		if (saveTyping) g2.drawLine((int)(width/7.5), (int)(height/2.0 + height/12.0), (int)(width - width/7.5), (int)(height/2.0 + height/12.0));
		r = new Rectangle((int)(width/7.5), (int)(height/2.0), (int)(width - 2.0*(width/7.5)), (int)(height/12.0));
		String letter = "";
		if (saveTyping) {
			letter = "|";
		}
		drawCenteredString(g2, new Font("SansSerif", Font.PLAIN, (int)(squareSize * 0.25)), saveTyped+letter, r);
	}
	
	private void drawOnCanvas(Graphics g) {
		Dimension d = this.getSize();
		
		double width = d.getWidth();
		double height = d.getHeight();
		
		// Uses the smaller side, e.g. 1000x800 gives 800 and squares of 100, so the board always
		// fits; pieceFont then becomes 64 points.
		int bd = (int)width;
		if (height < width) {
			bd = (int)height;
		}
		
		squareSize = bd / 8;
		// The pieces are scaled to the squares of this paint
		pieceFont = new Font("SansSerif", Font.PLAIN, (int)(squareSize * 0.64));
		
		// Refresh
		g.setColor(new Color(0, 160, 0));
		// This fill also colors the margins around the centered board.
		g.fillRect(0, 0, (int)width, (int)height);
		
		// Draw squares
		drawGrid(g);
				
		// A pending promotion takes precedence, and the file dialog shows only when none is
		// pending.
		if (promotionShown) promotePiece(g);
		else if (saveShown || openShown) saveGame(g);
	}
}
