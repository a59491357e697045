package com.norrerel.jamaica.lang;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * This abstract class contains all static methods needed for the JIT compiler.
 */
public abstract class JitVmInterface {
  
  /**
   * The class is abstract and its only constructor is private, so it cannot be instantiated or
   * subclassed. The error also stops construction through reflection.
   */
  private JitVmInterface() {
    // this is not allowed
    throw new InternalError("This class must not be instantiated");
  }
  
  /**
   * Returns address of routine halting on time errors.
   *
   * @return a long
   */
  public static native long nativeRoutineJamaicaHalt();
  
  /**
   * Recalculate the address of the setjmp call to the real address,
   * the setjmp is made indirectly through a jump into the implementation.
   *
   * @param adrSignedJump the address of the indirect jump
   *
   * @return a long
   */
  public static native long determineAdrOfSetjmp(long adrSignedJump);
  
  /**
   * Initialize the storage for executable memory used by the JIT 
   *
   * @param size the total amount of memory for executable memory
   * @return true if the memory is successfully allocated, false otherwise
   */
  public static native boolean initExecutableMemory(long size);

  /**
   * @return the size of free executable code memory
   */
  public static native long getSizeOfFreeExecutableMemory();
  
  /**
   * Allocates some executable memory.
   *
   * @param nr the number of words to allocate; a word is 8 bytes on 64bit systems 
   *           and 4 bytes on 32bit systems.
   * @param alignment a power of two, every memory address will be a 
   *        multiple of this number
   *
   * @return the address of the first allocated word.
   */
  public static native long allocExecutableMemory(long nr, int alignment);
  
  /**
   * Releases memory allocated by allocExecutableMemory
   *
   * @param adr the address (return value of allocExecutableMemory)
   *           identifying the memory to be released
   */
  public static native void freeExecutableMemory(long adr);
  

  /**
   * This method writes the code from the byte array codeBytes into the fixed
   * executable memory using the entries in the codeInt array.
   *
   * @param codeInt Integers for access and management of code pointer
   * @param codeBytes emitted code as a byte stream
   * @param adr address to execute in executable memory
   */
  public static native void  writeCode(long adr, byte[] codeBytes, int[] codeInt);


  /**
   * This method changes the given method to compiled mode with the given 
   * entry point.
   * 
   * @param member the method (or constructor) to change into compiled mode
   * @param adr the code address of the method or zero to just stop it from
   *        running in interpreter mode 
   * @param counter the adress of the method's invocation counter; may be
   *        0 when no counter is allocated
   */
  public static native void changedMethodToCompiledMode(Member member,long adr,
                                                        long counter);

  /**
   * This method changes the member from compiled mode to interpreter
   * mode again.
   * 
   * @param member the method (or constructor) to change into interpreter mode
   */
  public static native void changeMethodToInterpretedMode(Member member);
  
  /**
   * This method returns the emitted code size of the given method or 0 if
   * no compiled code exists or allocation and writing is still being done
   * for a method.
   *
   * @return a int
   */
  public static native int getCompiledCodeSize(long adr);

  /**
   * This method returns the emitted code address of the given method or 0 if
   * no compiled code exists or allocation and writing is still being done
   * for a method.
   *
   * @return a long
   */
  public static native long getCompiledCodeAddress(long adr);
  

  /**
   * This method returns the code address for the given method stub or 0 if
   * no compiled code exists or allocation and writing is still being done
   * for a method.
   *
   * @return a long
   */
  public static native long getCompiledStubAddress(long adr);
  

  /**
   * This method returns the Address of the halt on NUll pointer exception.
   *
   * @return a long
   */
  public static native long nativeRoutineHaltNullPointerDetected();
  
  
  /**
   * This method returns the Address of the check java stack.
   *
   * @return a long
   */
  public static native long nativeRoutineCheckJavaStackIntegrity();
  
  /**
   * This method returns the Address of the finish garbage collection cycle. 
   *
   * @return a long
   */
  public static native long nativeRoutineJamaicaGCfinishCompleteCycle();
    
  
  /**
   * Dynamically create JNI stubs to shortcut interpreter and JNI wrapper. 
   */
  public static native void registerJNIStub(long adressForStub, AccessibleObject method);

  /**
   * Register a stub for calling a Java method from native code. 
   */
  public static native void registerJNIReverseStub(long code, AccessibleObject method);
  
  /**
   * Register a stub for calling a Java method from native code. 
   */
  public static native void registerReverseStub(byte[] code, int ofs);

  /**
   * Register a JBI reverse stub for the given member. 
   */
  public static native void registerJBIReverseStub(long code, Member method);
  

  /**
   * Native access to the byte code of a method. 
   *
   * @return the byte code
   */
  private static native byte[] getByteCode(Member member);
  
  /* cache from member to its byte code */
  private final static WeakHashMap<Member, byte[]> cacheMemberToByteCode = new WeakHashMap<Member, byte[]>();
  
  /**
   * Returns the byte code of a member and caches it per member in a WeakHashMap, so an entry is
   * dropped once its member is no longer reachable elsewhere. The returned array is the cached
   * instance shared by all callers, so callers must not modify it.
   */
  public static byte[] byteCode(Member member) {
	  // A null value here means either that no entry exists or that null was stored earlier. In
	  // both cases the native lookup runs again.
	  byte[] result = cacheMemberToByteCode.get(member);
	  if (null == result) {
		  // This native lookup is reached only on the first request for a member, or after its
		  // entry has been collected, or when the previous result was null.
		  result = getByteCode(member);
		  cacheMemberToByteCode.put(member, result);
	  }
	  // Repeated calls for the same live member return the same array object.
	  return result;
  }

  
  /**
   * Uncached native query. byteCodeSize below wraps it with a per-member cache.
   */
  public static native int getByteCodeSize(Member member);
  /* cache from member to its byte code size */
  private final static WeakHashMap<Member, Integer> cacheMemberToByteCodeSize = new WeakHashMap<Member, Integer>();
  
	/**
	 * Caches the byte code size per member with the same weak-key rule as byteCode. The int is
	 * boxed on store and unboxed on return.
	 */
	public static int byteCodeSize(Member member) {
	  Integer result = cacheMemberToByteCodeSize.get(member);
	  // After the first put the value is never null, because getByteCodeSize returns a primitive
	  // int. Later calls for the same live member therefore skip the native call.
	  if (null == result) {
		  result = getByteCodeSize(member);
		  cacheMemberToByteCodeSize.put(member, result);
	  }
	  return result;
	}
  
  /**
   * Native access to the exception table of a method. 
   *
   * @return the exception table
   */
  public static native int[] exceptionTable(Member member);

  
  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a byte array
   */
  public static native byte[] cPoolUtf8(Class klass, int cpidx);

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a int
   */
  public static native int cPoolInteger(Class klass, int cpidx);
  

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a float
   */
  public static native float cPoolFloat(Class klass, int cpidx);
	   

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a long
   */
  public static native long cPoolLong(Class klass, int cpidx);
	   
  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a double
   */
  public static native double cPoolDouble(Class klass, int cpidx);

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a class
   */
  public static native Class cPoolClass(Class klass, int cpidx);
  
  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a String
   */
  public static native String cPoolString(Class klass, int cpidx);

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a Field
   */
  public static native Field cPoolField(Class klass, int cpidx);

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a Member
   */
  public static native Member cPoolMethod(Class klass, int cpidx);

  /**
   * Native GetConst.
   *
   * @param klass A class.
   * @param cpidx An index to the constant pool.
   *
   * @return a int representing the tag
   */
  public static native int cPoolTag(Class klass, int cpidx);

  /**
   * Native getOfsInObject.
   *
   * @param field A field.
   *
   * @return the offset for the field in the Object part (!)
   */
  public static native int fieldOffset(final Field field);

  
  /**
   * Native counterpart of fieldOffset. The two are separate queries and neither is cached here.
   */
  public static native int fieldByteOffset(final Field field);

  /**
   * Native get OfsInMethodTable for method.
   *
   * @param method A method.
   *
   * @return the offset for the method in the method table
   */
  public static native int methodOffset(final Method method);
  	   
  /**
   * Native get interface id of a class.
   *
   * @param klass A class.
   *
   * @return the interface id of the class
   */
  public static native int interfaceId(Class klass);

  /**
   * The adress of the Member descriptor. 
   *
   * @return a long
   */
  public static native long adrOfMemberDescriptor(Member member);

  /**
   * The adress of the object. 
   *
   * @return a long
   */
  public static native long adrOfObject(Object obj);

  
  /**
   * Return true if there is a reverse stub associated with the member. 
   *
   * @return a boolean true or false
   */
  public static native boolean hasReverseStub(Member member);

  /**
   * Return the reverse stub code associated with the member. NULL is returned in
   * case there is no stub.
   *
   * @return a address
   */
  public static native long getReverseStub(Member member);
  

  /**
   * @return a long
   */
  public static native long nativeRoutinePrintInt32();

  /**
   * @return a long
   */
  public static native long nativeRoutinePrint();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineSetJump();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineCleanSavedRefs();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineClearRefsOnExc();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineCreateJBIFrame();

  /**
   * @return a long
   */
  public static native long nativeRoutineRemoveJBIFrame();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineGetInterfaceMethod();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineCallFromCompiled();
	
  /**
   * @return a long
   */
  public static native long nativeRoutineSyncPointFull();

  /**
   * @return a long
   */
  public static native long nativeRoutineTSOE();

  /**
   * @return a long
   */
  public static native long nativeRoutineInitializeClass();

  /**
   * @return a long
   */
  public static native long nativeRoutineAllocJavaObject();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineAllocSimpleArray();

  /**
   * @return a long
   */
  public static native long nativeRoutineAllocMultiArray();

  /**
   * @return a long
   */
  public static native long nativeRoutineThrowFromCompiled();

  /**
   * @return a long
   */
  public static native long nativeRoutineMonitorEnter();

  /**
   * @return a long
   */
  public static native long nativeRoutineMonitorExit();

  /**
   * @return a long
   */
  public static native long nativeRoutineTAE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTNPE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTSIOOBE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTAIOOBE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTNASE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTCCE();

  /**
   * @return a long
   */
  public static native long nativeRoutineTASE();

  /**
   * @return a long
   */
  public static native long nativeRoutineCheckAssign();

  /**
   * @return a long
   */
  public static native long nativeRoutineCheckAssignment();
  /**
   * @return a long
   */
  public static native long nativeRoutineIsInvalidReference();

  /**
   * @return a long
   */
  public static native long nativeRoutineIncrementBCCounter();

  /**
   * @return a long
   */
  public static native long nativeRoutineIncrementProfileElementCounter();

  /**
   * Native query whose result is not cached in this class. Each call crosses into native code.
   */
  public static native int getBlockSize();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineLoadBooleanArray();

  /**
   * @return a long
   */
  public static native long nativeRoutineStoreBooleanArray();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayRef();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayByte();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayChar();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayShort();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayInteger();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayFloat();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayLong();

  /**
   * @return a long
   */
  public static native long nativeRoutineSetArrayDouble();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayRef();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayByte();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayChar();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayShort();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayInteger();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayFloat();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayLong();

  /**
   * @return a long
   */
  public static native long nativeRoutineGetArrayDouble();

  /**
   * @return a long
   */
  public static native long nativeRoutineCompatibleClass();

  /**
   * @return a long
   */
  public static native long nativeRoutinePropagateException();

  /**
   * @return a long
   */
  public static native long nativeRoutineCmpLong();

  /**
   * @return a long
   */
  public static native long nativeRoutineCmpFloatModeL();

  /**
   * @return a long
   */
  public static native long nativeRoutineCmpFloatModeG();

  /**
   * @return a long
   */
  public static native long nativeRoutineCmpDoubleModeL();

  /**
   * @return a long
   */
  public static native long nativeRoutineCmpDoubleModeG();

  /**
   * @return a long
   */
  public static native long nativeRoutineNegFloat();

  /**
   * @return a long
   */
  public static native long nativeRoutineNegDouble();

  /**
   * @return a long
   */
  public static native long nativeRoutineDiv64();

  /**
   * @return a long
   */
  public static native long nativeRoutineDiv32();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineMul64();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineMod32();

  /**
   * @return a long
   */
  public static native long nativeRoutineMod64();

  // Simple double and float operations
  /**
   * @return a long
   */
  public static native long nativeRoutineAddFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineSubFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineMulFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineDivFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineModFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineAddDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineSubDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineMulDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineDivDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineModDouble();
  
  // More float/double conversions
  /**
   * @return a long
   */
  public static native long nativeRoutineIntToFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineLongToFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineDoubleToFloat();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineIntToDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineLongToDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineFloatToInt();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineFloatToDouble();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineDoubleToInt();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineFloatToLong();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineDoubleToLong();

  // Long shift operations
  /**
   * @return a long
   */
  public static native long nativeRoutineShiftLongL();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineShiftLongR();
  
  /**
   * @return a long
   */
  public static native long nativeRoutineUshiftLongR();
  
  // Float and Double NaN checks
  public static native long nativeRoutineIsNanFloat();
  
  public static native long nativeRoutineIsNanDouble();

  public static native long nativeRoutineDebugBreak();
  
  public static native int sizeOfJumpBuffer();
  
  /**
   * The thread and gcenv offset queries below are plain native calls. Nothing in this class caches
   * their results.
   */
  public static native int threadStackOffset();
  
  
  public static native int threadThreadOffset();

  public static native int threadCStackLimitOffset();
  
  public static native int threadFrameOffset();
    
  public static native int threadJavaStackSizeOffset();
  
  public static native int threadMutatorGCEnvOffset();
  
  public static native int threadMutatorContLocalsOffset();
  public static native int threadMutatorContLocalsIndexOffset();

  public static native int threadCalledMethodOffset();
  
  public static native int threadRescheduleOffset();
  
  public static native int threadStateOffset();
  
  public static native int threadStateRunningConst();

  public static native int threadJavaThreadOffset();
  
  public static native int gcenvGreyList2Offset();
  
  public static native int gcenvWhiteOffset();
  
  /**
   * The returned object is passed to nativeGetMember to obtain the Member it belongs to.
   */
  public static native Object nativeGetPreemptedMethod();
  
  public static native Member nativeGetMember(Object mtab);

  public static native String nativeGetFeatureName(Member member);

  /**
   * Is this a native method? I.e. is it the no-op implementation that only throws
   * UnsatisfiedLinkError and has an alternate implementation mentioned in the JMT
   */
  public static native boolean isNativeMethod(Member member);
  
  public static native long nativeRoutineGetClassAddress(Method method);
   
  public static native long nativeRoutineCreateLocalRef();
  

  public static native long nativeRoutineJamaicaSchedulerAttach();
  
  public static native long nativeRoutineJamaicaSchedulerDetach();
  
  public static native long nativeRoutineJamaicaPropagateException2();
  
  /**
   * The layout constants from here down are fetched from native code on every call. Callers that
   * use them often have to keep their own copy.
   */
  public static native int JAMAICAGC_HEAD_COLOR();
  
  public static native int OBJECT_HEADER_SIZE();
  
  public static native int OBJECT_JAVA_CLASS();
  
  public static native int OBJECT_MONITOR();
  
  public static native int  OBJECT_SIZE();
  
  public static native int  ARRAY_LENGTH_DEPTH();
  
  public static native int  ARRAY_ELEMENTS();
  
  public static native int  ARRAY_HEADER_WORDS();
  
  public static native int  ARRAY_BODY_SIZE();
  
  public static native int  ARRAY_ELEMENTS_IN_HEADER();

  public static native boolean  ARRAY64_ALIGNED();
  
  public static native int  CLASS_METHOD_TABLE();
  
  public static native int  CLASS_ANCESTORS();
  
  public static native int  CLASS_STATE_AND_ACCESS();
  
  public static native int  CLASS_INTERFACE_ID();
  
  public static native int  CLASS_IMPLEMENTS();
  
  public static native int  CLASS_ELEMENT_CLASS();
  
  
  public static native int  ANCESTORS_SIZE();
  
  public static native int  ANCESTORS_ENTRIES();
  
  
  public static native int  FIELD_OFFSET();
  
  public static native int  FIELD_BYTE_OFFSET();
  
  public static native int  FIELD_STATIC_VALUE_1();
  
  public static native int  FIELD_STATIC_VALUE_2();
  
  public static native int  FIELD_STATIC_VALUE_R();
	
  
  public static native int  METHOD_ACCESS();
  
  public static native int  METHOD_COMPILED_CODE();
  
  public static native int  METHOD_CODE_DATA();  
  
  
  public static native int  JAVA_LANG_THREAD_PENDINGEXCEPTION();
  
  public static native int  JAMAICA_METHOD_METHOD_INDEX_SHIFT();


   public static native int  JSR_PC_OFFSET();

  
   public static native int  OBJECT_MONITOR_SHIFT();
   
   public static native int  OBJECT_MONITOR_MASK_UNSHIFTED();
   
   public static native int  OBJECT_MONITOR_MASK();
   
   public static native int  MONITOR_ID_POS();
   
   public static native int  MONITOR_NEST_POS();

   public static native int  FRAME_CALLER_FRAME();
   
   public static native int  FRAME_PC_OR_LONGJMPBUF();
    
   public static native int  FRAME_METHOD();

   public static native int  FRAME_SYNC_OBJECT();
   
   public static native int  FRAME_SYNCCOUNT();

   public static native int  FRAME_SIZE_WITHOUT_SYNC_OBJECT();

   public static native int  FRAME_SIZE_WITH_SYNC_OBJECT();

   
   /**
    * Get native access permission bits
    *
    * @param member the method, constructor or field
    *
    * @return the access flags
    */
   public static native int getAccessFlags(Member member);
   
   
   /**
    * Private so that all lookups go through the cache in getUniqueClassLoaderID.
    */
   private static native long uniqueClassLoaderID(ClassLoader loader);
   
   /**
    * Keys are held weakly, so a loader's entry disappears once the loader is unreachable.
    * WeakHashMap accepts a null key, so the null loader is cached like any other.
    */
   private final static WeakHashMap<ClassLoader, Long> cacheUniqueClassLoaderID = new WeakHashMap<ClassLoader, Long> ();
   
   /**
    * Returns the loader's ID from the cache, asking native code only on the first request. A
    * collected loader's entry is gone, so a later lookup for an equal key asks native code again.
    */
   public static  long  getUniqueClassLoaderID(ClassLoader loader) {
     Long result = cacheUniqueClassLoaderID.get(loader);
     if (null == result) {
       result = uniqueClassLoaderID(loader);
       // The boxed Long is stored, so later hits for this loader skip the native call.
       cacheUniqueClassLoaderID.put(loader, result);
     }
     return result;
   }


   public static native void initializeProfiler(int profilingMode);
  
   public static native void performSampleOnPreemptedMethod();
  
   public static native void grabMethods();
   
   public static native Object getPreemptedMethodByIndex(int i);

  /**
   * Native call.
   *
   * @return a long
   */
  public static native long functionCall_L_IL(long mthAdress, int intValue,
                                              long argAdress);
   public static native long nativeRoutineSetJNIStubUsed();

   public static native boolean JNIStubUsedClear();
   
   public static native long nativeRoutineSetJNIReverseStubUsed();
  
   public static native boolean JNIReverseStubUsedClear();  

   public static native long getHelperFunction(int id);
}
