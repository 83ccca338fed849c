/*
 * Runs either as a command-line converter or as a Swing window for turning images into saved image
 * data. With two or three arguments, main converts one file through XFile.saveFontText (-fp) or
 * XImage.exporMultiCmap (-mp) and never shows the window. Otherwise the window lets the user load
 * an image, view it at double size, and save it. Save uses the chosen bitmap or chunky mode and
 * interleave length, then packs the result with a bundled ARJ tool; OldSave writes raw indices,
 * and Reorder sorts the colours. The handlers share xmg, the current image, and comboModes, which
 * must stay parallel to the combo items; the controls that need xmg stay disabled until a load
 * succeeds.
 */
package com.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame is its own listener for every button, the mode combo box and the spinner; the mouse
 * and change callbacks do nothing.
 */
public class Scene extends JFrame implements
	MouseListener,
	MouseMotionListener,
	MouseWheelListener,
	ActionListener,
	ChangeListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Null until the first successful load; Save, OldSave, Reorder and the combo are disabled
	 * until then, so their handlers use it without a null check.
	 */
	XImage xmg;
	
	JLabel lbXmg;
	JPanel ctrlPanel;
	JPanel cmdPanel;
	JPanel imgPanel;

	JButton bLoad;
	JButton bSave;
	JButton bOldSave;
	JButton bReorderCmap;
	/**
	 * Interleave length from 0 to 255, read only when Save is pressed and passed to saveIMG.
	 */
	JSpinner spInterLeaveLenght;
	JTextArea  taComments;
	ImageIcon iconXmg;
	
	JComboBox<String> cbModes;
	/**
	 * Maps a combo index to the mode code given to ImageMode; index 0 is always Bitmap, mode 0.
	 */
	int[] comboModes;
		
	public static void main(String[] args)
	{
		// The frame is built even for command-line conversion because saveFontText takes it as its
		// first argument; in that path it is never made visible.
		Scene s = new Scene();
		if (args.length > 0)
		{
			// Only two or three arguments go on to parsing; one argument, or four or more, prints
			// the usage and exits.
			if (args.length < 2)
			{
				System.out.println("Not enougth parameters. Format: "
					+ "[-fp,-mp] sourcefile destinationfile");
				return;
			}
			else if (args.length > 3)
			{
				System.out.println("Too many parameters. Format: "
					+ "[-fp,-mp] sourcefile destinationfile");
				return;
			}
			else
			{
				int cmd = -1;
				String in = null;
				String out = null;
				int color = 0;
				// Flags may appear in any position. The first non-flag argument is the source and
				// any later one becomes the destination, so with "-mp a b" the source is a and the
				// destination is b.
				for (int i = 0; i < args.length; i++)
				{
					if (args[i].toLowerCase().compareTo("-fp") == 0)
					{
						cmd = 0;
					}
					else if (args[i].toLowerCase().startsWith("-mp"))
					{
						String p = args[i];
						cmd = 1;
						// Any text after "-mp" is read as hex. "-mpFF0000" gives 16711680, and
						// parsing through long lets "-mpFFFFFFFF" become -1 after the int cast.
						if (p.length() > 3)
							color = (int)Long.parseLong(p.substring(3, p.length()), 16);
					}
					else if (in == null)
					{
						in = args[i];
					}
					else
					{
						out = args[i];
					}
				}
				// Two plain file names without a flag leave cmd at -1 and stop here.
				if (cmd < 0)
				{
					System.out.println("unsupported inline convertion.");
					return;
				}
				if (out == null)
				{
					System.out.println("Not enougth parameters. Format: "
						+ "[-fp,-mp] sourcefile destinationfile");
					return;
				}
				if (cmd == 0)
				{
					XFile.saveFontText(s, in, out, true);
				}
				else if (cmd == 1)
				{
					XImage.exporMultiCmap(in, out, 4, color);
				}
				return;
			}
		}
		// No arguments: set up and show the interactive window.
		s.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		s.setBounds(0,0, 384, 96);
		s.addMouseListener(s);
		s.addMouseMotionListener(s);
		s.setLayout(new BorderLayout());
		s.initUI();
		s.setVisible(true);
	}

	/**
	 * Builds a box panel with a black line border that lays out its children along the given axis.
	 */
	JPanel createPanel(int dir)
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		panel.setLayout(new BoxLayout(panel, dir));
		return panel;
	}
	/**
	 * Load is left out of this toggle so that it is always available.
	 */
	void enableLoaded(boolean enable)
	{
		bSave.setEnabled(enable);
		bOldSave.setEnabled(enable);
		bReorderCmap.setEnabled(enable);
		cbModes.setEnabled(enable);
	}
	/**
	 * Example: with 3 bitplanes the items are Bitmap, Chunky 4 and Chunky 8, so picking index 1
	 * sends mode 2. With xmg null only Bitmap is added and comboModes keeps its old contents.
	 */
	void setCombo()
	{
		cbModes.removeAllItems();
		cbModes.addItem("Bitmap");
		if (xmg == null)
			return;
		// Fewer bitplanes allow more chunky modes. Over 4 planes offers only Chunky 8, 3–4 planes
		// add Chunky 4, and 1 or 2 planes add Chunky 2. comboModes must list the same number of
		// entries, in the same order, as the items added.
		if (xmg.bitplanCount > 4)
		{
			cbModes.addItem("Chunky 8");
			comboModes = new int[] {0,3};
		}
		else if (xmg.bitplanCount > 2)
		{
			cbModes.addItem("Chunky 4");
			cbModes.addItem("Chunky 8");
			comboModes = new int[] {0,2,3};
		}
		else
		{
			cbModes.addItem("Chunky 2");
			cbModes.addItem("Chunky 4");
			cbModes.addItem("Chunky 8");
			comboModes = new int[] {0,1,2,3};
		}
		cbModes.setSelectedIndex(0);
	}
	/**
	 * Must run before enableLoaded or setCurImage, which use the components it creates. The combo
	 * starts empty and is filled by setCombo after a load.
	 */
	void initUI()
	{
		ctrlPanel = createPanel(BoxLayout.PAGE_AXIS);
		cmdPanel = createPanel(BoxLayout.LINE_AXIS);

		bLoad = new JButton(" Load ");
		bOldSave = new JButton(" OldSave ");
		bSave = new JButton(" Save ");
		bReorderCmap = new JButton(" Reorder dark to light ");
		cbModes = new JComboBox<String>();
		
		enableLoaded(false);
		
		// Starts at 0 with the range 0 to 255 and a step of 1.
		SpinnerNumberModel spmInterLeaveLenght = new SpinnerNumberModel(0, 0, 255, 1);
		spInterLeaveLenght = new JSpinner(spmInterLeaveLenght);
		((JSpinner.DefaultEditor)spInterLeaveLenght.getEditor()).getTextField().setColumns(2);

		cmdPanel.add(bLoad);
		cmdPanel.add(bSave);
		cmdPanel.add(bOldSave);
		cmdPanel.add(bReorderCmap);
		cmdPanel.add(cbModes);
		cmdPanel.add(spInterLeaveLenght);

		taComments = new JTextArea(64, 32);
		taComments.setEditable(false);
		Font fctext = new Font("Serif", Font.BOLD, 12);
		taComments.setFont(fctext);
		taComments.setLineWrap(true);
		taComments.setWrapStyleWord(true);
		taComments.setBackground(Color.WHITE);
		taComments.setForeground(Color.BLACK);
		JScrollPane spComment = new JScrollPane(taComments);

		ctrlPanel.add(cmdPanel);
		ctrlPanel.add(spComment);

		imgPanel = createPanel(BoxLayout.PAGE_AXIS);

		iconXmg = new ImageIcon();
		lbXmg = new JLabel(iconXmg);
		
		imgPanel.add(lbXmg);
		JScrollPane spImg = new JScrollPane(imgPanel);
		// Controls sit on the left and the scrollable image view on the right.
		add(ctrlPanel, BorderLayout.WEST);
		add(spImg, 		BorderLayout.EAST);

		bLoad.addActionListener(this);
		bOldSave.addActionListener(this);
		bSave.addActionListener(this);
		bReorderCmap.addActionListener(this);
		spInterLeaveLenght.addChangeListener(this);
		cbModes.addActionListener(this);

		revalidate();
	}
	// Packs the file with the bundled ARJ tool, strips the ARJ headers and prefixes the original size.
	void innerARJPack(String srcFileName, String dstFileName)
	{
		ClassLoader cl = this.getClass().getClassLoader();
		URL url = cl.getResource("com/resources/arjbeta.exe");
		// The URL escapes characters such as spaces, so the file path is taken from its URI.
		String cmd = new File(URI.create(url.toString())).getPath();
		// The packer adds to an existing archive, and an earlier packed copy is no archive.
		new File(dstFileName).delete();
		try {
			// The executable path and the file names are passed as separate array elements, so
			// spaces in paths need no quoting.
			Process process = Runtime.getRuntime().exec(new String[] { cmd, "a", "-jm", dstFileName, srcFileName });
			// Blocks the calling thread, which is the Swing event thread when Save is pressed,
			// until the packer exits.
			process.waitFor();
			int result = process.exitValue();
			long sfs = Files.size(Paths.get(srcFileName));
			long dfs = Files.size(Paths.get(dstFileName));
			// For example, a 1000-byte source packed to 250 bytes reports a ratio of 25%.
			taComments.append("ARJ result:" + (result == 0 ? "Ok," : "Failed,") + ". " + srcFileName
					+ ": " + sfs + ", dst: " + dfs + ", ratio: " + (dfs * 100 / sfs) + "%\r\n");
		} catch (IOException e) {
			e.printStackTrace();
			taComments.append(e.toString() + "\r\n\r\n");
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			taComments.append(e.toString() + "\r\n\r\n");
			return;
		}
		// The truncation is applied twice, each time to the result of the previous call, before
		// the size prefix is added.
		byte[] arjdata = XFile.load(dstFileName);
		arjdata = XFile.ARJTrunc(arjdata);
		arjdata = XFile.ARJTrunc(arjdata);
		// Output layout: the original size in 4 bytes at offset 0, then the truncated ARJ data. A
		// 32000-byte source with 9000 truncated bytes gives a 9004-byte file.
		int filesize = (int) new File(srcFileName).length();
		byte[] data = new byte[4 + arjdata.length];//+4 size
		XFile.intToBytes(filesize, data, 0);
		System.arraycopy(arjdata, 0, data, 4, arjdata.length);
		XFile.save(dstFileName, data);
	}
	/**
	 * Renders the image at twice its size and sizes the window to fit it plus room for the
	 * controls. A 320x200 image shows as 640x400 in a 1088x464 window. Returns the rendered image.
	 */
	BufferedImage setCurImage(XImage ximage)
	{
		// setBitplan builds the indices only when they are missing, so a reordered image keeps them.
		ximage.setBitplan();
		BufferedImage imgx = ximage.getImage(ximage.width * 2, ximage.height * 2);
		iconXmg = new ImageIcon(imgx);
		lbXmg.setIcon(iconXmg);
		setSize(448 + ximage.width * 2, 64 + ximage.height * 2);
		lbXmg.revalidate();
		imgPanel.revalidate();
		revalidate();
		repaint();
		return imgx;
	}
	/**
	 * Replaces the current image with one built from the loaded pixels.
	 */
	BufferedImage setCurImage(BufferedImage img)
	{
		xmg = new XImage(img);
		return setCurImage(xmg);
	}
	/**
	 * Same as above, but the new image is also given the colour map read from a sidecar palette.
	 */
	BufferedImage setCurImage(BufferedImage img, int[] cmapSrc)
	{
		xmg = new XImage(img, cmapSrc);
		return setCurImage(xmg);
	}
	/**
	 * These are remembered between dialogs; the save folder defaults to the first folder loaded
	 * from.
	 */
	String curLoadDir = null;
	String curSaveDir = null;
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == bLoad)
		{
			JFileChooser fc = new JFileChooser();
			if (curLoadDir == null)
				fc.setCurrentDirectory(new File("Documents:\\atari\\"));
			else
				fc.setCurrentDirectory(new File(curLoadDir));

			fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    		int returnVal = fc.showOpenDialog(this);
    		int[] cmapsrc = null;
    		if (returnVal == JFileChooser.APPROVE_OPTION)
    		{
    			taComments.append("==================================\r\n");
    			File file = fc.getSelectedFile();
    			BufferedImage img = XFile.loadImage(file.getAbsolutePath());
    			
    			String fn = file.getAbsolutePath();
    			// The load folder is remembered even if the image then fails to load.
    			curLoadDir = file.getParentFile().getAbsolutePath();
    			if (curSaveDir == null)
    				curSaveDir = curLoadDir;
    			
    			// The palette name replaces everything from the last underscore:
    			// "/img/title_04.png" looks for "/img/title_palette.pal". The search runs over the
    			// whole path, so with "/my_dir/pic.png" it looks for "/my_palette.pal".
    			int idx = fn.lastIndexOf('_');
    			if (idx > 0)
    			{
    				String fn2 = fn.substring(0, idx) + "_palette.pal";
    				Path p = Paths.get(fn2);
    				if (Files.exists(p))
    				{
    					byte[] dta = XFile.load(fn2);
    					String str = new String(dta);
    					// The file text is parsed as a JASC palette and becomes the source colour
    					// map for the new image.
    					cmapsrc = XImage.getJascCmap(str, 64);
    				}
    			}
    			
    			// On failure the previous image, if any, and the control states are left as they
    			// were.
    			if (img == null)
    			{
    				taComments.append("! Can't load " + file.getAbsolutePath() + "\r\n");
                	return;
    			}
    			if (cmapsrc == null)
    				setCurImage(img);
    			else
    				setCurImage(img, cmapsrc);
    			
    			taComments.append("Load " + file.getAbsolutePath() + "\r\n");
    			taComments.append("Size: " + xmg.width + "x" + xmg.height
    				+ ",  Color count:" + xmg.cmap.length
    				+ ", Depth:" + xmg.bitplanCount
    				+ "\r\n\r\n");
    			// setCombo reads xmg.bitplanCount, so it must follow setCurImage.
    			enableLoaded(true);
    			setCombo();
    		}
		}
		else if (src == bSave)
		{
			int index = cbModes.getSelectedIndex();
			// ImageMode is an inner class and is bound to the current image.
			XImage.ImageMode im = xmg.new ImageMode(comboModes[index]);
			
			int interLeaveLenght = ((SpinnerNumberModel)spInterLeaveLenght.getModel()).getNumber().intValue();
			
			// saveIMG fills this buffer from offset 0 and returns either the byte length or a
			// negative error code, which the cases below report.
			byte[] data = new byte[4 * 1024 * 1024];//max 4Mo
			int len = xmg.saveIMG(data, 0, im, interLeaveLenght);
			switch (len)
			{
				case -6:
				case -5:
				case -4:
					taComments.append("! Not yet impleted.\r\n\r\n");
				break;
				case -3:
					taComments.append("! Unknow type.\r\n\r\n");
				break;
				case -2:
					taComments.append("! interleave do no match image bound.\r\n\r\n");
				break;
				case -1:
					taComments.append("! Bad depth.\r\n\r\n");
				break;
				default:
					// ok
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(new File("Documents:\\atari\\"));
					fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		    		int returnVal = fc.showSaveDialog(this);
		    		if (returnVal == JFileChooser.APPROVE_OPTION)
		    		{
		    			File file = fc.getSelectedFile();
		    			String fn = file.getAbsolutePath();
		    			// Trimmed to the returned length, then also packed to the same name plus
		    			// "z", for example "pic.img" to "pic.imgz".
		    			data = Arrays.copyOf(data, len);
		    			XFile.save(fn, data);
		    			taComments.append("File " + fn + " saved.\r\n\r\n");
		    			innerARJPack(fn, fn + "z");
		    		}
				break;
			}
		}
		else if (src == bOldSave)
		{
			JFileChooser fc = new JFileChooser();
			if (curSaveDir == null)
				fc.setCurrentDirectory(new File("Documents:\\monImage\\"));
			else 
				fc.setCurrentDirectory(new File(curSaveDir));
			
			int returnVal = fc.showSaveDialog(this);
    		if (returnVal == JFileChooser.APPROVE_OPTION)
    		{
    			File file = fc.getSelectedFile();
    			String fn = file.getAbsolutePath();
    			curSaveDir = file.getParentFile().getAbsolutePath();
    			// The bit argument is chosen by palette size: 12 colours fall in the 16 branch and
    			// are saved with 4. Up to 32 colours use 8 as the argument, and more than 64
    			// colours write nothing.
    			if (xmg.cmap.length <= 4)
    			{
    				xmg.orderDarkToLight();
        			xmg.saveIndices(fn, 2);
        			taComments.append("File " + fn + " saved as 2bits.\r\n\r\n"); 
    			}
    			else if (xmg.cmap.length <= 16)
    			{
    				xmg.orderDarkToLight();
        			xmg.saveIndices(fn, 4);
        			taComments.append("File " + fn + " saved as 4bits.\r\n\r\n"); 
    			}
    			else if (xmg.cmap.length <= 32)
    			{
    				xmg.orderDarkToLight();
        			xmg.saveIndices(fn, 8);
        			taComments.append("File " + fn + " saved as 5bits.\r\n\r\n"); 
    			}
    			else if (xmg.cmap.length <= 64)
    			{
        			// save half as 6 bits.
    				xmg.orderFromSource();
    				int[] cm = xmg.cmap;
        			xmg.cmap = Arrays.copyOf(xmg.cmap, 32);
    				xmg.saveIndices(fn, 8);
        			xmg.cmap = cm;
        			// save_bitmap test
        			BufferedImage img = xmg.getImage();
        			// The preview name drops the text after the last dot and adds "_tst", so
        			// "pic.bin" becomes "pic_tst", which is passed to saveImage with the png
        			// format.
        			int idx = fn.lastIndexOf('.');
        			String fn2;
        			if (idx > 0)
        				fn2 = fn.substring(0, idx);
        			else
        				fn2 = fn;
        			fn2 += "_tst";
        			XFile.saveImage(fn2, "png", img);
        			taComments.append("File " + fn + " saved as 6bits.\r\n\r\n"); 
    			}
    			else
    			{
    				taComments.append("Too many colors: " + xmg.cmap.length + ".\r\n\r\n");
    			}
    			// The bitplanes are rebuilt from the reordered indices, as after Reorder.
    			setCurImage(xmg);
    		}
		}
		else if (src == bReorderCmap)
		{
			xmg.orderDarkToLight();
			// The bitplanes are rebuilt from the reordered indices and the view is refreshed.
			setCurImage(xmg);
		}
	}
	/**
	 * Spinner changes are not acted on here; the value is read when Save is pressed.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
	}
	/**
	 * main registers the click and motion listeners, but every mouse callback is empty; the wheel
	 * listener is never registered.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {}
	@Override
	public void mouseEntered(MouseEvent event) {}
	@Override
	public void mouseExited(MouseEvent event) {}
	@Override
	public void mouseMoved(MouseEvent event) {}
	@Override
	public void mouseWheelMoved(MouseWheelEvent event) {}
	@Override
	public void mousePressed(MouseEvent event) {}
	@Override
	public void mouseReleased(MouseEvent event) {}
	@Override
	public void mouseDragged(MouseEvent event) {}

}
