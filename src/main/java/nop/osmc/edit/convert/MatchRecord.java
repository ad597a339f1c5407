/*
 * Supplies a rule's condition code (a MatchRule.Type value), tag name and comparison value to
 * MatchRule.
 */
package nop.osmc.edit.convert;

public interface MatchRecord
{
	int getCondition();   //match
    String getTag();      //subtag
    String getValue();    //parameter  
}
