/*
 * Pools OXQuerySequence objects on a stack for reuse. Both getters pop a pooled sequence and
 * reinitialize it, and create a new one only when the stack is empty. returnOXQuerySequence hands
 * each item of a sequence back to the item factory before pushing the sequence.
 */
package oracle.xquery.exec;

import java.util.Stack;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

class OXQuerySequenceFactory {
  private Stack stack = new Stack();
  
  OXQuerySequenceFactory() {
  }
  
  OXQuerySequence getOXQuerySequence(boolean ismat) {
    OXQuerySequence seq = null;
  	
    if (stack.empty())
      seq =	new OXQuerySequence(ismat);
    else {
      seq = (OXQuerySequence)stack.pop();
      seq.setMaterialized(ismat);
    }
  	  
	  return seq;
  }
  
  OXQuerySequence getOXQuerySequence(OXMLItem item) {
    OXQuerySequence seq = null;
  	
    if (stack.empty())
      seq =	new OXQuerySequence(item);
    else {
      seq = (OXQuerySequence)stack.pop();
      seq.setFirstItem(item);
    }
  	  
	  return seq;
  }
   
  void returnOXQuerySequence(OXMLSequence oseq, OXQueryItemFactory fac) {
    // Sequences of any other class are neither drained nor pooled.
    if (!(oseq instanceof OXQuerySequence))
      return;
    
    OXQuerySequence seq = (OXQuerySequence)oseq;
    
    seq.restart();
    
	  while (seq.next()) {
	    OXMLItem item = seq.getItem();
	    fac.returnOXQueryItem(item);
	  }
    seq.reset();
	  stack.push(seq);
	}   
}
