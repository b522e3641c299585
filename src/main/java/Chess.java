import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the game and turns mouse presses on the Board and keys into Board's calls. S opens the
 * save box, O the open box; Enter writes or reads the file named in it, Escape closes it.
 */
public class Chess extends MouseAdapter implements KeyListener{
	
	private Board board;
	
	public Chess(Board board){
		this.board = board;
	}
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Chess");
			Board board = new Board();
			Chess chess = new Chess(board);
			board.addMouseListener(chess);
			// The Board is not focusable, so keys go to the frame
			frame.addKeyListener(chess);
			frame.add(board);
			frame.setSize(800, 800);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
		});
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		int moveBefore = board.thisMove;
		if (board.promotionShown) {
			board.promotionClicked(e.getX(), e.getY());
		}
		else if (!board.saveShown && !board.openShown) {
			int x = e.getX() - board.xOffset;
			int y = e.getY() - board.yOffset;
			// pieceAt does not guard negative indices, and integer division would turn a press
			// just left of the board into column 0, so presses off the squares are ignored.
			if (x >= 0 && y >= 0 && x < board.squareSize*8 && y < board.squareSize*8) {
				board.squareClicked(x / board.squareSize, y / board.squareSize);
			}
		}
		board.repaint();
		// With no legal move and no check isInCheckmate answers true as well, so it is asked only
		// when the side now to move is in check.
		if (board.thisMove != moveBefore && board.inCheck[board.thisMove] && board.isInCheckmate(board.thisMove)) {
			JOptionPane.showMessageDialog(board, "Checkmate! " + (board.thisMove == 0?"Black":"White") + " wins.");
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		int key = e.getKeyCode();
		if ((key == KeyEvent.VK_S || key == KeyEvent.VK_O) && !board.saveShown && !board.openShown && !board.promotionShown) {
			board.saveShown = key == KeyEvent.VK_S;
			board.openShown = key == KeyEvent.VK_O;
			board.saveTyped = "";
			board.saveTyping = true;
			// Keeps the S or O that opened the box out of it, until the key is released
			board.saveCanType = false;
		}
		board.repaint();
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		board.saveCanType = true;
		board.repaint();
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if ((board.saveShown || board.openShown) && board.saveCanType) {
			if (c == '\n') {
				// The name is a path as typed, relative to the working directory. Where the file
				// cannot be written or read, the box stays open so the name can be mended.
				try {
					if (board.saveShown) {
						Files.writeString(Path.of(board.saveTyped), board.exportGameData());
					}
					else {
						board.openGameData(Files.readString(Path.of(board.saveTyped)));
						board.clickedSquare = new Point(10, 10);
					}
					closeBox();
				}catch (IOException ex) {
					System.out.println("Could not use file \"" + board.saveTyped + "\": " + ex);
				}
			}
			else if (c == '\b') {
				if (board.saveTyped.length() > 0) {
					board.saveTyped = board.saveTyped.substring(0, board.saveTyped.length() - 1);
				}
			}
			else if (c == '\u001b') {
				closeBox();
			}
			else if (!Character.isISOControl(c)) {
				board.saveTyped += c;
			}
		}
		board.repaint();
	}
	
	private void closeBox() {
		board.saveShown = false;
		board.openShown = false;
		board.saveTyping = false;
	}
}
