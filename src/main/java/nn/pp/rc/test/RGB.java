/*
 * Fills a 50x50 ARGB image with opaque white except rows 25 to 27, which are opaque black, shows
 * it on a red-backed button that fills a window, and prints one pixel.
 */
package nn.pp.rc.test;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

public class RGB {
public static int ARGB(int A, int R, int G, int B) {
	return (A<<24 | R<<16 &0x00ff0000 | G<<8&0x0000ff00 | B&0x000000ff);
}

	public static void main(String[] args) {

	BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);

	for (int y=0;y<50;y+=1) {
		for (int x=0;x<50;x+=1) {
			image.setRGB(x, y, y>24 && y<28 ? ARGB(255,0,0,0) : ARGB(255,255,255,255));
		}
	}

		JFrame f = new JFrame();
		JButton b = new JButton(new ImageIcon(image));
		b.setBackground(Color.RED);
		f.setContentPane(b);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);

		// Pixel (3,3) is opaque white, 0xFFFFFFFF, which prints as -1.
		System.out.println(image.getRGB(3,3));
		
		

	}

}
