/*
 * A JLabel starting with no text or icon, whose later text is drawn centered over its icon.
 */
package mivelia.ui.bits;

import javax.swing.JLabel;

class PicLabel extends JLabel {
    private static final long serialVersionUID = 7027543574300343496L;

    public PicLabel() {
        super(null, null, JLabel.CENTER);
        setVerticalTextPosition(JLabel.CENTER);
        setHorizontalTextPosition(JLabel.CENTER);
        setAlignmentX(0.5f);
    }//ctr
    
}//PicLabel
