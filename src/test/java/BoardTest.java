import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Drives Board as the program does, with squareClicked(x, y): x the column, y the row.
 */
class BoardTest {
	
	private Board board = new Board();
	
	// Each x, y pair is one click; two clicks, on the piece and then on the target, make a move
	private void play(int... squares) {
		for (int i=0; i<squares.length; i+=2) {
			board.squareClicked(squares[i], squares[i+1]);
		}
	}
	
	private String at(int x, int y) {
		ChessPiece piece = board.pieces[y][x];
		return piece == null?"":piece.color + piece.type;
	}
	
	@Test
	void legalMovesMoveThePieceAndPassTheTurn() {
		play(4, 6, 4, 4);
		assertEquals("0P", at(4, 4));
		assertEquals("", at(4, 6));
		assertEquals(1, board.thisMove);
		play(6, 0, 5, 2);
		assertEquals("1N", at(5, 2));
		assertEquals(0, board.thisMove);
	}
	
	@Test
	void illegalMovesChangeNothing() {
		String start = board.exportGameData();
		// A piece of the side that is not to move
		play(0, 1, 0, 2);
		// A rook through its own pawn
		play(0, 7, 0, 5);
		assertEquals(start, board.exportGameData());
		// A pawn's double step over a piece
		play(6, 7, 5, 5, 0, 1, 0, 2);
		String before = board.exportGameData();
		play(5, 6, 5, 4);
		assertEquals(before, board.exportGameData());
	}
	
	@Test
	void enPassantRemovesThePawnPassedOver() {
		play(4, 6, 4, 4, 0, 1, 0, 2, 4, 4, 4, 3, 3, 1, 3, 3, 4, 3, 3, 2);
		assertEquals("0P", at(3, 2));
		assertEquals("", at(3, 3));
	}
	
	@Test
	void movesThatLeaveTheOwnKingInCheckAreRefused() {
		// e4 e5 Qh5: the pawn on f7 is pinned
		play(4, 6, 4, 4, 4, 1, 4, 3, 3, 7, 7, 3);
		String pinned = board.exportGameData();
		play(5, 1, 5, 2);
		assertEquals(pinned, board.exportGameData());
		// Qxf7+: in check, only a move that ends the check is taken
		play(0, 1, 0, 2, 7, 3, 5, 1);
		assertTrue(board.inCheck[1]);
		String check = board.exportGameData();
		play(0, 2, 0, 3);
		assertEquals(check, board.exportGameData());
		play(4, 0, 5, 1);
		assertEquals("1K", at(5, 1));
	}
	
	@Test
	void refusedMovesKeepThePawnAndTheRightToTakeItEnPassant() {
		// Ke1, Nd2, pawns c5 e5; Ka8, Re8, Bb4, pawn d7; d5, then the pinned Nf3 and exd6 are
		// refused, and cxd6 is taken
		board.openGameData("JCSF:1FFKXXXXXXXXXXXBXXXXXXpXXXXXPXXXXnXRXXpXXXkXXXXXXXXXXXXXXXXXXXXXXXX");
		play(3, 1, 3, 3, 3, 6, 5, 5, 4, 3, 3, 2);
		assertEquals("1P", at(3, 3));
		assertEquals(0, board.thisMove);
		play(2, 3, 3, 2);
		assertEquals("0P", at(3, 2));
		assertEquals("", at(3, 3));
		// Kh3, pawn e5; Ka8, Bc8, pawn d7; d5 gives check, and exd6 does not answer it
		board = new Board();
		board.openGameData("JCSF:1FFKXXXXXXXXXXXXXXXBXXXXXXXXPXXXXXXXXXpXXXXXXXXXXXXXXXXXXXXXXXXXkXX");
		play(3, 1, 3, 3, 4, 3, 3, 2);
		assertEquals("1P", at(3, 3));
	}
	
	@Test
	void exportedGamesOpenAsTheyWere() {
		assertEquals("JCSF:0FFRPXXXXprNPXXXXpnBPXXXXpbQPXXXXpqKPXXXXpkBPXXXXpbNPXXXXpnRPXXXXpr", board.exportGameData());
		play(4, 6, 4, 4);
		Board opened = new Board();
		opened.openGameData(board.exportGameData());
		assertEquals(board.exportGameData(), opened.exportGameData());
		assertEquals(1, opened.thisMove);
	}
	
	@Test
	void castlingWorksOnBothWingsAfterAPaint() {
		board.setSize(800, 800);
		BufferedImage image = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
		// e4 d6 Nf3 Nc6 Be2 Be6
		play(4, 6, 4, 4, 3, 1, 3, 2, 6, 7, 5, 5, 1, 0, 2, 2, 5, 7, 4, 6, 2, 0, 4, 2);
		board.squareClicked(4, 7);
		board.paint(image.getGraphics());
		board.squareClicked(6, 7);
		assertEquals("0K", at(6, 7));
		assertEquals("0R", at(5, 7));
		// Qd7 a3, then O-O-O
		play(3, 0, 3, 1, 0, 6, 0, 5);
		board.squareClicked(4, 0);
		board.paint(image.getGraphics());
		board.squareClicked(2, 0);
		assertEquals("1K", at(2, 0));
		assertEquals("1R", at(3, 0));
		// Not once the rook has left its corner: h4 a6 Rh3 a5 Nf3 b6 e4 b5 Be2 c6
		board = new Board();
		play(7, 6, 7, 4, 0, 1, 0, 2, 7, 7, 7, 5, 0, 2, 0, 3, 6, 7, 5, 5, 1, 1, 1, 2, 4, 6, 4, 4, 1, 2, 1, 3, 5, 7, 4, 6, 2, 1, 2, 2);
		String noRook = board.exportGameData();
		play(4, 7, 6, 7);
		assertEquals(noRook, board.exportGameData());
	}
	
	@Test
	void checkmateIsFoundOnlyWhenNoMoveAnswersTheCheck() {
		// f3 e5 g4 Qh4#
		play(5, 6, 5, 5, 4, 1, 4, 3, 6, 6, 6, 4, 3, 0, 7, 4);
		assertTrue(board.inCheck[0]);
		assertTrue(board.isInCheckmate(0));
		// e4 f6 Qh5+, answered by g6
		board = new Board();
		play(4, 6, 4, 4, 5, 1, 5, 2, 3, 7, 7, 3);
		assertTrue(board.inCheck[1]);
		assertFalse(board.isInCheckmate(1));
	}
}
