/*
 * Tests Chess's handlers by building real mouse and key events on a Board and calling them
 * directly, with no window shown. show sizes and paints the board so that squareSize and the
 * offsets exist before pressSquare turns a column and row into a pixel. type sends each character
 * as press, typed and release, so the release reopens saveCanType after the S or O that opened the
 * box. The file tests work in a temporary directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the Board through Chess, with the mouse and key events that the window hands on.
 */
class ChessTest {
	
	private Board board = new Board();
	private Chess chess = new Chess(board);
	
	/**
	 * JUnit gives each test its own new directory, and the tests type full paths so the working
	 * directory plays no part.
	 */
	@TempDir
	Path dir;
	
	// Sizes the board and paints it once, which sets squareSize and the offsets
	private void show(int width, int height) {
		board.setSize(width, height);
		board.paint(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).getGraphics());
	}
	
	private void press(int x, int y) {
		chess.mousePressed(new MouseEvent(board, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
	}
	
	private void pressSquare(int x, int y) {
		// Adding half a square puts the press at the centre of the square, well away from its
		// edges.
		press(board.xOffset + x*board.squareSize + board.squareSize/2, board.yOffset + y*board.squareSize + board.squareSize/2);
	}
	
	// Each character is pressed, typed and released, as the keyboard sends it
	private void type(String text) {
		for (char c : text.toCharArray()) {
			// Enter needs its own key code, while keyTyped looks only at the '\n' character.
			int code = c == '\n'?KeyEvent.VK_ENTER:KeyEvent.getExtendedKeyCodeForChar(c);
			chess.keyPressed(new KeyEvent(board, KeyEvent.KEY_PRESSED, 0, 0, code, c));
			chess.keyTyped(new KeyEvent(board, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			chess.keyReleased(new KeyEvent(board, KeyEvent.KEY_RELEASED, 0, 0, code, c));
		}
	}
	
	@Test
	void pressesOnSquaresMoveAPieceAndPassTheTurn() {
		show(800, 800);
		pressSquare(4, 6);
		pressSquare(4, 4);
		assertEquals("P", board.pieces[4][4].type);
		assertEquals(null, board.pieces[6][4]);
		assertEquals(1, board.thisMove);
	}
	
	@Test
	void pressesOffTheBoardAreIgnored() {
		show(1000, 800);
		String start = board.exportGameData();
		// Left of column 0, in row 6, where integer division would give column 0
		press(board.xOffset - 20, 650);
		// Had the first press been taken as column 0, it would have selected the pawn in row 6,
		// and this press would move it to row 4 and change the export.
		pressSquare(0, 4);
		assertEquals(start, board.exportGameData());
	}
	
	@Test
	void aPressInThePromotionBoxPicksTheQueen() {
		show(800, 800);
		board.pieces[0][0] = null;
		board.pieces[1][0] = new ChessPiece(0, "P");
		pressSquare(0, 1);
		pressSquare(0, 0);
		assertTrue(board.promotionShown);
		press(330, 370);
		assertEquals("Q", board.pieces[0][0].type);
		assertEquals(0, board.pieces[0][0].color);
		assertFalse(board.promotionShown);
		assertEquals(1, board.thisMove);
	}
	
	@Test
	void sAndANameWriteTheGameToThatFile() throws Exception {
		Path file = dir.resolve("game.txt");
		// The leading s opens the box but is kept out of the name; the newline then writes the
		// file.
		type("s" + file + "\n");
		assertEquals(board.exportGameData(), Files.readString(file));
		assertFalse(board.saveShown);
	}
	
	@Test
	void oAndANameBringTheSavedGameBack() throws Exception {
		Path file = dir.resolve("game.txt");
		String saved = board.exportGameData();
		Files.writeString(file, saved);
		board.squareClicked(4, 6);
		board.squareClicked(4, 4);
		// A Black piece is selected when the game is opened
		board.squareClicked(4, 1);
		type("o" + file + "\n");
		assertEquals(saved, board.exportGameData());
		assertEquals(0, board.thisMove);
		// Column 10 lies outside the eight columns, so the selection made before opening is
		// dropped.
		assertEquals(10, board.clickedSquare.x);
		assertFalse(board.openShown);
	}
	
	@Test
	void aNameWithNoFileKeepsTheBoxOpenAndTheBoard() {
		String start = board.exportGameData();
		type("o" + dir.resolve("missing.txt") + "\n");
		// keyTyped catches the IOException from the read, so neither openGameData nor closeBox
		// runs.
		assertTrue(board.openShown);
		assertEquals(start, board.exportGameData());
	}
}
