/*
 * Holds a grid of tile indices read from a resource and draws part of it from a vertical strip of
 * 24-pixel tiles loaded from "map.dat" at construction. loadMap reads the width and height as the
 * first two characters, then allocates the grid and fills it row by row. Exceptions there are
 * swallowed, so drawMap and getTile rely on a load having succeeded.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

class TileMap {
	SpriteSheet tileSheet;
	int              width;		
	int              height;
	byte[][]            tiles;
	void release(){
		tileSheet = null;
	}
	void initTiles(){
	tileSheet = new SpriteSheet();
	tileSheet.loadImage("map.dat");
	}
	TileMap(){
		initTiles();			
	}
	void allocateGrid(){
		tiles = new byte[height][width];
	}
	/**
	 * Draws rows from row through 11, six tiles per row starting at col, taking tile index t from
	 * sheet offset t*24. x is reset to 0 after each row, so the given x only shifts the first row.
	 */
	void drawMap(Graphics g, int x, int y, int col, int row){
		for (int y0 = row; y0 < 12; y0++){
		
			for(int x0 = col; x0 < col + 6; x0++){
				byte tileIndex = tiles[y0][x0];
				tileSheet.drawClipped(g,x,y,24,24,0,tileIndex*24);
			    x += 24;
			}
			y += 24;
			x = 0;
		}
	}
	
	void loadMap(String fileName)
	{
		InputStream is = null;
		InputStreamReader reader = null;
		try
		{
			is = getClass().getResourceAsStream(fileName);
			reader = new InputStreamReader(is, "utf-8");
			width = reader.read();
			height = reader.read();
			allocateGrid();
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					tiles[y][x] = (byte) reader.read();
				}
			}
			reader.close();
			is = null;
			reader = null;
		}
		catch (Exception localException)
		{}
	}
	
	int getTile(int x, int y){
			 return tiles[y][x];
	}
}
