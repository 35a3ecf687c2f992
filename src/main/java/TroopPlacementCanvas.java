/*
 * Full-screen placement screen where the player fills the 12 entries of the shared
 * battle.slotTypes array, in order, with troop types 1–3, limited by the battle's per-type counts.
 * The constructor subtracts troops already placed from the remaining counts and puts cursorSlot
 * just past the last filled slot. Each key press changes the selection, adds or removes a troop at
 * the cursor, then repaints. The pound key calls owner.closeFormation only when cursorSlot is not
 * 0; otherwise it sets a warning that paint shows.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TroopPlacementCanvas extends FullCanvas{
	
	SpriteSheet sprites;
	/**
	 * Set by the pound key while cursorSlot is 0, and cleared at the start of the next key press.
	 */
	boolean showWarning;
	GameMidlet owner;
	BattleCanvas battle;
	
	byte totalType1;
	byte totalType2;
	byte totalType3;
    byte remainingType1;
    byte remainingType2;
    byte remainingType3;
	/**
	 * Vertical offset of the selected type's row: 8, 40 or 72 for types 1, 2 and 3. drawPlacement
	 * frames it at y 28+selectedRow.
	 */
	byte selectedRow = 8;
	/**
	 * Index of the next slot to fill, from 0 to 12. While slots stay filled from the front, it
	 * also equals the number of placed troops.
	 */
	byte cursorSlot = 0;
	TroopPlacementCanvas(GameMidlet midlet, BattleCanvas battle) 
	{
		this.battle = battle;
		owner = midlet;
		//使用战斗画面的精灵图
		sprites = battle.soldierSprite;	
		totalType1 = battle.typeOneCount;
        remainingType1 = totalType1;
        totalType2 = battle.typeTwoCount;
        remainingType2 = totalType2;
        totalType3 = battle.typeThreeCount;
        remainingType3 = totalType3;
        // cursorSlot ends one past the highest filled slot, even if lower slots are empty.
        for (int i = 0; i < 12; i++)
        {
            if (battle.slotTypes[i] == 1)
            {
                remainingType1--;
                cursorSlot = (byte)(i + 1);
            }
            if (battle.slotTypes[i] == 2)
            {
                remainingType2--;
                cursorSlot = (byte)(i + 1);
            }
            if (battle.slotTypes[i] == 3)
            {
                remainingType3--;
                cursorSlot = (byte)(i + 1);
            }
        }
       
	}
	public void paint(Graphics graphics) 
	{
		drawPlacement(graphics);
	}
	@Override
	public void keyPressed(int keyCode) 
	{
		
        showWarning = false;
        switch (keyCode)
        {
            case -1:
                // Moves the selection up one row, wrapping from the top row (8) to the bottom row
                // (72).
                if(selectedRow == 8)
                {
                    selectedRow = 72;
                }
                else
                {
                    selectedRow = (byte)(selectedRow - 32);
                }
                break;
            case -2:
                // Moves the selection down one row, wrapping from 72 back to 8.
                if(selectedRow == 72)
                {
                    selectedRow = 8;
                }
                else
                {
                    selectedRow = (byte)(selectedRow + 32);
                }
                break;
            case -3:
                if(cursorSlot >= 0)
                {
                    // Removes the troop just before the cursor: its type's remaining count goes
                    // up, the cursor steps back, and that slot is cleared. For example, with
                    // cursor 3 and slotTypes[2]=2, remainingType2 rises, the cursor becomes 2 and
                    // slotTypes[2] becomes 0. At cursor 0, slot 0 itself is checked and cleared.
                    int lastSlot = cursorSlot;
                    if(cursorSlot == 0)
                    {
                        lastSlot = 0;
                    }
                    else
                    {
                        lastSlot--;
                    }
                    switch(battle.slotTypes[lastSlot])
                    {
                    case 1: 
                        remainingType1++;
                        break;
                    case 2: 
                        remainingType2++;
                        break;
                    case 3: 
                        remainingType3++;
                        break;
                    default:
                    	break;
                    }
                    if(cursorSlot != 0)
                    {
                        cursorSlot--;
                    }
                    battle.slotTypes[cursorSlot] = 0;
                    
                }
                break;
            case -4:
                switch(selectedRow)
                {
                case 8:
                    // Places the selected type at the cursor if any of that type remain and a slot
                    // is free. Otherwise the cursor is moved back one, so the increment below
                    // leaves it where it was: 12 becomes 11, then 12 again.
                    if(remainingType1 > 0 && cursorSlot < 12)
                    {
                        remainingType1--;
                        battle.slotTypes[cursorSlot] = 1;
                    }
                    else
                    {
                        cursorSlot--;
                    }
                    break;
                case 40:
                    if(remainingType2 > 0 && cursorSlot < 12)
                    {
                        remainingType2--;
                        battle.slotTypes[cursorSlot] = 2;
                    }
                    else
                    {
                        cursorSlot--;
                    }
                    break;
                case 72:
                    if(remainingType3 > 0 && cursorSlot < 12)
                    {
                        remainingType3--;
                        battle.slotTypes[cursorSlot] = 3;
                    }
                    else
                    {
                        cursorSlot--;
                    }
                    break;
                default:
                	break;
                }
                if(cursorSlot < 12)
                {
                    cursorSlot++;
                }
                break;
        }
        switch(keyCode)
        {
            // Leaving is allowed only once at least one troop is placed.
            case KEY_POUND:
                if(cursorSlot != 0)
                {
                 owner.closeFormation();
                }
                else
                {
                    showWarning = true;
                }
                break;
        }
        repaint();
        
	}
	void drawPlacement(Graphics graphics)
	{
		//剪切
		graphics.setClip(0, 0, 128, 128);
		//填充底色
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0xFFFFFF);
		graphics.drawString("按上下选择放置的兵种",2, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("方向键右增加 左减少",2, 15, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x00FF00);
		for(int i = 0; i<5; i++)
        {
            // Five horizontal and four vertical lines form a grid of 3 columns by 4 rows of
            // 24-pixel cells, spanning x 9–81 and y 28–124.
            graphics.drawLine(9, 28 + i * 24, 81, 28 + i * 24);
        }
		
        for(int i = 0; i < 4; i++)
        {
        	graphics.drawLine(9 + i * 24, 28, 9 + i * 24, 124);
        }
        
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(86, 28 + this.selectedRow, 24, 24);
        
		// The sheet's first three 24-pixel bands are the icons for types 1, 2 and 3. They are
		// drawn at y 36, 68 and 100, which is 28 plus each row offset, so the selection rectangle
		// frames the chosen icon.
		sprites.drawClipped(graphics, 86, 36, 24, 24, 0, 0);
		sprites.drawClipped(graphics, 86, 68, 24, 24, 0, 24);
		sprites.drawClipped(graphics, 86, 100, 24, 24, 0, 48);
        
        graphics.setColor(0xFFFFFF);
        // The remaining count for each type is printed beside its icon.
        graphics.drawString((new StringBuffer()).append("").append(this.remainingType1).toString(), 115, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("").append(this.remainingType2).toString(), 115, 80, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append("").append(this.remainingType3).toString(), 115, 112, Graphics.TOP | Graphics.LEFT);

		 for(int i = 0; i < 3; i++)
	        {
	            for(int j = 0; j < 4; j++)
	            {
	                // Slot i*4+j is drawn at column i and row j, so slots fill the grid column by
	                // column from the top; empty slots are skipped.
	                if(battle.slotTypes[i * 4 + j] == 0)
	                {
	                    continue;
	                }
	                if(battle.slotTypes[i * 4 + j] == 1)
	                {
	                    sprites.drawClipped(graphics, 9 + i * 24, 28 + j * 24, 24, 24, 0, 0);
	                    continue;
	                }
	                if(battle.slotTypes[i * 4 + j] == 2)
	                {
	                    sprites.drawClipped(graphics, 9 + i * 24, 28 + j * 24, 24, 24, 0, 24);
	                    continue;
	                }
	                if(battle.slotTypes[i * 4 + j] == 3)
	                {
	                    sprites.drawClipped(graphics, 9 + i * 24, 28 + j * 24, 24, 24, 0, 48);
	                }
	            }

	        }
		 // The red warning text overlays the centre of the grid.
		 if(showWarning)
	     {
	         graphics.setColor(0xFF0000);
	         graphics.drawString("您的士兵数不能为0", 10, 64, Graphics.TOP | Graphics.LEFT);
	         graphics.drawString("请输入士兵", 30, 80, Graphics.TOP | Graphics.LEFT);
	       
	     }

	}

}
