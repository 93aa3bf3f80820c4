/*
 * Keeps cacheDepth byte buffers of tileSize bytes each, which callers use as numbered slots.
 * saveDataStream copies tileDim bytes from tile at pos into a slot at offset, and
 * restoreDataStream copies them back out. A clientIndex outside 0 to cacheDepth-1, or a range that
 * runs past either array, throws from the array access or from arraycopy.
 */
package nn.pp.rc;

public class TightCacheTile
{
    public TightCacheTile(int cacheDepth, int tileSize)
    {
        this.cacheDepth = cacheDepth;
        cache = new byte[cacheDepth][];
        for(int k = 0; k < cacheDepth; k++)
            cache[k] = new byte[tileSize];

    }

    public void restoreDataStream(int clientIndex, int offset, int tileDim, byte tile[], int pos)
    {
        byte cur_tile[] = cache[clientIndex];
        System.arraycopy(cur_tile, offset, tile, pos, tileDim);
    }

    public void saveDataStream(int clientIndex, int offset, int tileDim, byte tile[], int pos)
    {
        byte cur_tile[] = cache[clientIndex];
        System.arraycopy(tile, pos, cur_tile, offset, tileDim);
    }

    private int cacheDepth;
    private byte cache[][];
}
