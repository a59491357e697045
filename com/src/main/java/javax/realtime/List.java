package javax.realtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * List
 * Class for maintaining list of items where we don't allow
 * duplicates and we don't care about order. Removal of
 * elements is done by argument; the iterator does not
 * support remove().
 * 
 *
 */
class List implements Iterator<Object>{
	/**
	 * Doubly linked node whose constructor pushes it onto the head of the enclosing list.
	 */
	class Node{
		Object data;
		Node next;
		Node prev;

		Node(Object o){
			// Null data is refused because a null data field marks a deleted node, and contains
			// treats null as absent.
			if(o==null) throw new InternalError("o is null");
			data=o;
			next=list;
			prev=null;
			if(next!=null)
				next.prev=this;
			// New nodes always become the head, so the list keeps no insertion order.
			list=this;
		}

		void delete(){
			// Clearing data lets a concurrent iterator that still holds this node see it as gone
			// instead of returning a stale element.
			data=null;
			Node oldPrev=prev;
			if(prev!=null){
				prev.next=next;
				prev=null;
			}else{
				// A node without a predecessor is the head, so the head moves to the successor.
				list=next;
			}
			if(next!=null){
				next.prev=oldPrev;
				next=null;
			}
		}
	}
	private Node  list=null;
	private Node  current=null;

	boolean contains(Object o){
		boolean r=true;
		synchronized(this){
			if(o==null)
				r=false;
			else{
				Node n=list;
				// Matching uses identity (!=), not equals, so equal but distinct objects can both
				// be stored.
				while(n!=null&&n.data!=o)
					n = n.next;
				r = n!=null;
			}
		}
		return r;
	}
    public boolean add(Object objectToBeAdded){
		boolean r=false;
		synchronized(this){
			// The lock on this is reentrant, so calling contains inside it is allowed and keeps
			// check and insert atomic.
			if(!contains(objectToBeAdded)){
				r=true;
				// Passed through a field because the reused Runnable takes no arguments; the lock
				// keeps concurrent adds from overwriting it.
				this.objectToBeAdded = objectToBeAdded;
                // allocate the node in the memory area that holds this list
                MemoryArea.getMemoryArea(this).executeInArea(addObject);
			}
		}
		return r;
    }
    private Object objectToBeAdded = null;
    private AddObject addObject = new AddObject();
    class AddObject implements Runnable{
        public void run(){
            // The node links itself in from its constructor, so the result need not be kept.
            new Node(objectToBeAdded);
        }
    }
	boolean remove(Object o){
		boolean r=false;
		if(o!=null){
			synchronized(this){
				Node n=list;
				while(n!=null&&n.data!=o)
					n = n.next;
				if(n!=null){
					n.delete();
					r=true;
				}
			}
		}
		return r;
	}

	void clear(){synchronized(this){list=null;}}
	/**
	 * Iteration is not synchronized; callers must keep the list from changing or tolerate deleted
	 * nodes yielding null.
	 */
	void startIteration(){current=list;}
	public boolean hasNext(){return current!=null;}
	public Object next(){
		if(current==null){
			throw new NoSuchElementException();
		}
		Object o=current.data;
		current=current.next;
		return o;
	}
	public void remove(){
		throw new UnsupportedOperationException();
	}
}
