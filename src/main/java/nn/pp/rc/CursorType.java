package nn.pp.rc;

import java.awt.Cursor;

/**	This class is used for storing some info about 
 * the cursor's shape and name.
 */

public class CursorType
{
  /** Cursor's name	*/
  public String sName;
  /** Cursor's shape	*/
  public java.awt.Cursor cursor;

  /** Default constructor, starts with empty values	*/
  public CursorType()
  {
	sName = new String();
  }

  /** Just initialize the cursor type	*/
  public CursorType( String sNewName, java.awt.Cursor newCursor )
  {
	sName = sNewName;
	cursor = newCursor;
  }

  /** Compares two CursorType objects	*/
  public boolean equals( Object o )
  {
	if( o == null || o.getClass() != getClass() )
	  return false;

	CursorType cursor = (CursorType)o;
	// Only the name is compared; two objects with the same name but different cursors are equal.
	if( sName == null ? cursor.sName != null : !sName.equals( cursor.sName ) ) return false;

	return true;
  }

  /** Equal names give equal hash codes, as equals compares only the name	*/
  public int hashCode()
  {
	return sName == null ? 0 : sName.hashCode();
  }

  public String toString()
  {
	return sName;
  }
}
