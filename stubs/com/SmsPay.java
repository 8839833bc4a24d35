// Stand-in for the SMS billing SDK's callback interface, as the game canvas implements it.
package com;

import javax.microedition.lcdui.Graphics;

public interface SmsPay {
    /** 1 when the purchase was paid, 0 when it was not. */
    void updateSmsPay(int result);

    void drawOther(Graphics g);

    void keyPointerOther();
}
