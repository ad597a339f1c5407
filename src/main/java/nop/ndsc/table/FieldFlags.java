package nop.ndsc.table;

/**
 * valid flags for Table fields
 */
public interface FieldFlags
{
	int EDIT    =   1; // show field in editor and editable
	int SAVE    =   2; // save field to disk
	int LIST    =   4; // show field in list
	int SHOW    =   8; // show field in dependants of a link
	int REPLACE =  16; // show field in search or replace component
	
	/**
	 * Flags from 0x0100 upward leave the low byte to the view and storage flags above.
	 */
	int STATIC    =  0x0100; // copy ref from proto to new records 
	int REQUIRED  =  0x0200; // required field
	int MIRROR    =  0x0400; // in linked field, has empty value if link empty
	int DELAYED   =  0x1000; // don't export in Flatfiles, update from NDS on load
	int FILTER    =  0x4000; // set/clear filter
	int NO_SORT   =  0x8000; // field is not sortable
	int ACTION    = 0x10000; // this field triggers an editorAction
	int DELETE_CASCADE = 0x20000; // delete dependend records
	int COPY_REFERENCE = 0x40000; // copy ref to other records
	int HIDE_ZERO      = 0x80000; // empty instead of '0' display for Numeric fields
	
	// to remove flags
	int NO_EDIT     =  1;
	/**
	 * Each NO_ value uses the same bit as its positive flag, so its meaning depends on how the
	 * caller applies it to a flag set.
	 */
	int NO_SAVE     =  2;
	int NO_LIST     =  4;
	int NO_SHOW     =  8;
	int NO_REPLACE  = 16;
	/**
	 * 0x800C combines the bits of NO_SORT (0x8000), SHOW (8) and LIST (4).
	 */
	int DEPRECATED =  0x800C;
}
