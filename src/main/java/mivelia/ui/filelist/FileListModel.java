package mivelia.ui.filelist;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.io.FileType;
import mivelia.util.SysUtils;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * List model for the home list of files.
 */
public class FileListModel extends AbstractListModel<EWFile> implements List<EWFile>, ListModel<EWFile>, RandomAccess {
	
	/** standard logger */
	private static final Logger LOGGER = Log.getFor(Log.Cat.GENERAL, "List Model");
	
	/** initial capacity of the list */
	private static final int INITIAL_CAPACITY = 40;
	/**
	 * size above which storage streams may run in parallel
	 */
	private static final int THRESHOLD_PARALLEL_FILES =
			10 * ForkJoinPool.getCommonPoolParallelism();
	/**
	 * size above which indexOf and lastIndexOf check the lookup set first
	 */
	private static final int THRESHOLD_PRECONTAINS_FILES = 50;
	
	/** dynamic array of EWFile objects */
	private final ArrayList<EWFile> storage;
	/** supporting hash set of all files in the list, for faster contains lookups */
	private final Set<EWFile> storageLookup;
	/**
	 * the counts of unique file types in the storage
	 */
	private final Map<FileType, Integer> extensionCounts;
	/** total size of all files in the storage list */
	private long fileSize;
	
	/**
	 * List model containing EWFile objects, backed by an array list and a
	 * lookup set that rejects duplicate files.
	 *
	 * @param initialCapacity
	 *            minimum initial capacity of list - will either be 40 or
	 *            specified value whichever is largest
	 */
	public FileListModel( final int initialCapacity ) {
		final int max = Math.max( initialCapacity, INITIAL_CAPACITY );
        storage = new ArrayList<>( max );
        storageLookup = new HashSet<>( max );
		this.extensionCounts = new EnumMap<>( FileType.class );
		this.fileSize = 0;
		this.eventsSuspended = false;
		// With both comparators at ALLZERO, sort orders by displayed name alone until the setters
		// are called.
		this.primaryComparator = ALLZERO;
		this.secondaryComparator = this.primaryComparator;
	}
	/**
	 * provides a stream and optionally a parallelstream from the internal storage
	 * @param allowParallel if true return a parallel stream above the size threshold; if false a sequential stream
	 * @return requested stream
	 */
	private Stream<EWFile> storageStream (final boolean allowParallel) {
		LOGGER.trace("size {} parallelism {}", this.storage.size(),
				ForkJoinPool.getCommonPoolParallelism());
		// Only callers that tolerate unordered, concurrent traversal pass true. redoAncillary
		// passes false because its action mutates the set, the counts and fileSize.
		return allowParallel && this.storage.size() > THRESHOLD_PARALLEL_FILES ?
				this.storage.parallelStream() : this.storage.stream();
	}
	/**
	 * Executes some code on the Swing EDT; will execute directly if already on EDT otherwise
	 * blocks using invokeAndWait
	 * @param <T> return type for the operation
	 * @param op the operation
	 * @return the return from the operation
	 */
	private <T> T onEDT (final Supplier<T> op) {
		if (SwingUtilities.isEventDispatchThread()) {
			return op.get();
		} else {
			// Both failure paths end in a RuntimeException that wraps either the operation's own
			// exception or the interrupt, so a caller off the EDT never receives a null result
			// from a failure.
			Throwable except = null;
			try {
				// holder to retrieve values out of the invokeAndWait
				final Object[] veh = {null};
				SwingUtilities.invokeAndWait(() -> veh[0] = op.get() );
				@SuppressWarnings("unchecked")
				final T result = (T)(veh[0]);
				return result;
			} catch (InvocationTargetException ex) {
				except = ex.getCause();
			} catch (InterruptedException ex) {
				except = ex;
			}
			LOGGER.error("error switching to EDT", except);
			throw new RuntimeException("Exception performing list model method on EDT", except);
		}
	}
	/**
	 * Add an EWFile as data with no GUI model notification for the specified index;
	 * must be called on the EDT.
	 *
	 * @param index
	 *            the position where the item should be inserted
	 * @param file
	 *            the file
	 * @return true if we added the file as data
	 */
	private Boolean addDataOnly (final int index, final EWFile file) {
		// The lookup set is the duplicate gate. storage.add runs first, so a bad index throws
		// before the set changes.
		if (!this.storageLookup.contains(file)) {
			this.storage.add(index, file);
			this.storageLookup.add(file);
			updateSize(file.getFileSize());
			adjustCountForExtension(file, PLUSONE);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	/**
	 * Add an EWFile to this model unless it is already contained. This method fires a
	 * <i>intervalAdded</i> event into the model queue.
	 *
	 * @param index
	 *            the position for the file
	 * @param file
	 *            the file to add
	 * @return true if add was successful; false if the file was already
	 *         present or the index was invalid.
	 */
	protected boolean doAdd (final int index, final EWFile file) {
		return onEDT( () -> {
			try {
				if (addDataOnly(index, file)) {
					fire(1, index, index);
					return Boolean.TRUE;
				}
			} catch (final IndexOutOfBoundsException ex) {
				LOGGER.error("requested add to list model at invalid index {}", index);
			}
			return Boolean.FALSE;
		});
	}
	/**
	 * removes the item at index as data only; on EDT
	 * @param index the item
	 * @return the file removed
	 */
	private EWFile removeDataOnly (final int index) {
		final EWFile file = this.storage.remove(index);
		this.storageLookup.remove(file);
		updateSize(- file.getFileSize());
		adjustCountForExtension(file, MINUSONE);
		return file;
	}
	/**
	 * Remove the EWFile at the specified index in the list model; fires a data
	 * change event <i>contentRemoved</i>
	 *
	 * @param index
	 *            index of the file to remove
	 * @return the removed file, or null if the index was invalid
	 */
	protected EWFile doRemove (final int index) {
		return onEDT( () -> {
			EWFile removedFile = null;
			try {
				removedFile = removeDataOnly(index);
				fire(2, index, index);
			} catch (final IndexOutOfBoundsException ex) {
				LOGGER.error("requested remove from list model at invalid index {}", index);
			}
			return removedFile;
		});
	}
	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element. Fires a data change event
	 * <i>contentChanged</i>
	 * @param index index to change
	 * @param file EWFile to put at this index
	 * @return The EWFile that is replaced
	 */
	protected EWFile doSet(final int index, final EWFile file) {
		return onEDT( () -> {
			if (this.storageLookup.contains(file) && !file.equals(this.storage.get(index))) {
				LOGGER.error("requested set of a file already in the list model at index {}", index);
				return null;
			}
			final EWFile oldFile = this.storage.set(index, file);
			// Equal files leave the lookup set, type counts and total size unchanged. The new
			// instance still replaces the stored one, but no event fires.
			if (oldFile.equals(file)) {
				return oldFile; // just swap the object, no real change
			} else {
				// The old file is removed before the new one is added. This keeps the set correct
				// even though equal files never reach this branch.
				this.storageLookup.remove(oldFile);
				adjustCountForExtension(oldFile, MINUSONE);
				this.storageLookup.add(file);
				adjustCountForExtension(file, PLUSONE);
				updateSize(file.getFileSize() - oldFile.getFileSize());
				fire(0, index, index);
				return oldFile;
			}
		});
	}
	/**
	 * Rebuilds the lookup set, the file type counts and the total size from
	 * the storage list
	 */
	protected void redoAncillary() {
		this.storageLookup.clear();
		this.extensionCounts.clear();
		this.fileSize = 0;
		// Sequential order is required here, since the lambda updates non-thread-safe fields.
		storageStream(false).forEach(file -> {
			this.storageLookup.add(file);
			this.fileSize += file.getFileSize();
			adjustCountForExtension(file, PLUSONE);
		});
	}
	/**
	 * Updates the fileSize field by increasing it by sizeDelta; never goes
	 * below 0
	 *
	 * @param sizeDelta
	 *            change in size of file
	 * @return the size after change
	 */
	private long updateSize (final long sizeDelta) {
		this.fileSize += sizeDelta;
		// The total is clamped at zero, so a stray negative delta can never make getTotalFileSize
		// negative.
		if (this.fileSize < 0) {
			this.fileSize = 0;
		}
		return this.fileSize;
	}
	@Override
	public final int getSize() {
		return this.storage.size();
	}
	@Override
	public final EWFile getElementAt (final int index) {
		return this.storage.get(index);
	}
	/**
	 * list events processing suspended
	 */
	private volatile boolean eventsSuspended;
	/**
	 * if yes will not pass on list data events to listeners
	 * @param s the new setting for suspended
	 */
	public void setListEventsSuspended (final boolean s) {
		this.eventsSuspended = s;
	}
	/**
	 * @return current value of events suspended flag
	 */
	public Boolean getListEventsSuspended () {
		return this.eventsSuspended;
	}
	/**
	 * fires specified list data event
	 * @param operation 0 = change, 1 = interval added, 2 = removed
	 * @param begin range begin
	 * @param end range end
	 */
	protected void fire (	final int operation,
							final int begin,
							final int end) {
		if (this.eventsSuspended) {
			return;
		}
		switch (operation) {
		case 0 :
			super.fireContentsChanged(this, begin, end);
			break;
		case 1 :
			super.fireIntervalAdded(this, begin, end);
			break;
		case 2 :
			super.fireIntervalRemoved(this, begin, end);
			break;
		default :
			LOGGER.warn("ignoring unknown list data event {}", operation );
		}
	}
	@Override
	public int size() {
		return this.storage.size();
	}
	@Override
	public boolean isEmpty() {
		return this.storage.isEmpty();
	}
	@Override
	public boolean contains(final Object o) {
		return this.storageLookup.contains( o );
	}
	@Override
	public boolean containsAll(final Collection<?> c) {
		return this.storageLookup.containsAll(c);
	}
	@Override
	public Iterator<EWFile> iterator() {
		return this.storage.iterator();
	}
	@Override
	public Object[] toArray() {
		return this.storage.toArray();
	}
	@Override
	public <T> T[] toArray(final T[] a) {
		return this.storage.toArray(a);
	}
	@Override
	public Spliterator<EWFile> spliterator() {
		return this.storage.spliterator();
	}
	@Override
	public boolean add(final EWFile e) {
		return doAdd(this.storage.size(), e);
	}
	@Override
	public boolean addAll(final Collection<? extends EWFile> c) {
		// The whole batch runs in one EDT task so that the size read and the inserts cannot
		// interleave with other model changes.
		return onEDT( () -> addAll(this.storage.size(), c) );
	}
	@Override
	public boolean remove(final Object o) {
		// The index is found outside the EDT, and doRemove then runs on it. Every occurrence
		// shares the same lookup entry, since duplicates are rejected on add.
		final int index = indexOf(o);
		if (index < 0) {
			return false;
		} else {
			doRemove(index);
			return true;
		}
    }
	/**
	 * removes all elements from the list matching those contained in the argument
	 * @param c the files to remove from this list
	 * @return true if had any
	 */
	@Override
    public boolean removeAll( final Collection<?> c) {
        if (c.isEmpty()) {
            return false;
        } else {
            // Each index is tested independently in parallel. If c is a large list its contains
            // cost applies per element, and it is called from worker threads.
            final int[] toRemove = IntStream.range(0, this.storage.size()).parallel()
                        .filter( i -> c.contains(this.storage.get(i)) )
                        .toArray();
            return toRemove.length == 0 ? false : removeIndices( toRemove );
        }
    }
	/**
	 * removes the nodes at the indices in array passed; Note duplicate
     * entries are treated as one affected model node.
	 * @param indices indices of files to remove
	 * @return true if done
	 */
	public boolean removeIndices (final int[] indices ) {
		if (indices == null || indices.length == 0) {
			return false;
		} else {
			// Sorting and distinct are both needed by the descending loop below. A repeated index
			// would otherwise remove the file that shifted into that spot.
			final int[] sortedIndices = Arrays.stream(indices).sorted()
					.distinct() // want to avoid redundant operations on same spot
					.toArray();
			if (sortedIndices.length == 0) {
				return false;
			}
			final int startSize = size();
			return onEDT( () -> {
				int updateBegin;
				int updateEnd = updateBegin = sortedIndices[sortedIndices.length - 1];
				for (int i = sortedIndices.length - 1; i >= 0; i --) {
					// descending order keeps the lower indices valid while removing
					final int index = sortedIndices[i];
					if (index >= startSize) {
						LOGGER.error("removal requested of invalid index {}, ignoring", index);
						continue;
					}
					removeDataOnly(index);
					// Removal runs downward, so an index one below the current range start extends
					// the range. For example, 7, 6, 5 become a single event for 5 to 7, while 7
					// then 3 fires 7 to 7 and starts a new range at 3.
					if (updateBegin - index <= 1) {
						// attempt to coalesce adjacent node events into a range
						updateBegin = index;
					} else {
						// flush out this node event and realign
						fire(2, updateBegin, updateEnd);
						updateEnd = updateBegin = index;
					}
				}
				// flush out any remaining events
		        fire(2, updateBegin, updateEnd);
		        // This is true only if at least one index was below startSize. A request made up
		        // entirely of out of range indices still fires one removal event for the highest
		        // index.
		        return size() < startSize;
			});
		}
	}
	@Override
	public boolean retainAll(final Collection<?> c) {
		throw new UnsupportedOperationException("retainAll not implemented");
	}
	/**
	 * clears this list, wiping out all data, and fires a removed event for 0 to size - 1
	 */
	@Override
	public void clear() {
		onEDT( () -> {
			// An empty list gives -1, so the removed event carries the range 0 to -1.
			final int removalEnd = size() - 1;
			this.storage.clear();
			this.storageLookup.clear();
			this.extensionCounts.clear();
			this.fileSize = 0;
			fire(2, 0, removalEnd);
			return null;
		} );
	}

	@Override
	public boolean addAll(int index, final Collection<? extends EWFile> c) {
		if (c.isEmpty()) {
			return false;
		} else {
			return onEDT( () -> {
				final int startsize = size();
				int end = index;
				for (final EWFile file : c) {
					// The insert position advances only when a file is actually added, so
					// duplicates, whether already in the model or repeated within c, leave no
					// gaps. The fired range then covers exactly the inserted files.
					if (addDataOnly(end, file)) {
						end++;
					}
				}
				if (size() > startsize) {
					// For example, if index is 3 and two of three files are new, end becomes 5 and
					// the event covers 3 to 4.
					fire(1, index, end - 1);
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			});
		}
	}
	@Override
	public EWFile get(int index) {
		return getElementAt(index);
	}
	@Override
	public EWFile set(int index, EWFile element) {
		return doSet(index, element);
	}
	@Override
	public void add(int index, EWFile element) {
		doAdd(index, element);
	}
	@Override
	public EWFile remove( int index ) {
		return doRemove( index );
	}
	@Override
	public int indexOf(Object o) {
		// Above 50 files, a miss in the hash set answers -1 without a linear scan. Hits and
		// smaller lists still scan storage for the actual position.
		return size() > THRESHOLD_PRECONTAINS_FILES && !contains( o ) ? -1
				: this.storage.indexOf(o);
	}
	@Override
	public int lastIndexOf(Object o) {
		return size() > THRESHOLD_PRECONTAINS_FILES && !contains( o ) ? -1
				: this.storage.lastIndexOf(o);
	}
	@Override
	public ListIterator<EWFile> listIterator() {
		return listIterator(0);
	}
	@Override
	public ListIterator<EWFile> listIterator(int index) {
		throw new UnsupportedOperationException( "no list iterator" );
	}
	@Override
	public List<EWFile> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException( "no sublist" );
	}
	/**
	 * ensures requested storage capacity of the underlying storage
	 * @param minCapacity requested min capacity for the model's underlying storage
	 */
	public void ensureCapacity (final int minCapacity) {
		this.storage.ensureCapacity( minCapacity );
	}
	//-----------------------------------------------
	//---for model sorting---------------------------
	//-----------------------------------------------
	/**
	 * comparator treating all files as equal
	 */
	private static final Comparator<EWFile> ALLZERO = (f1, f2) -> 0;
	/**
	 * last sort comparison, by displayed name ignoring case
	 */
	private static final Comparator<EWFile> BYNAME =
		Comparator.comparing(EWFile::getDisplayedName, String.CASE_INSENSITIVE_ORDER);

	/**
	 * compares encrypted file types first (regardless of display style)
	 */
	private Comparator<EWFile> primaryComparator;
	/**
	 * allows changing the display style to affect sort order
	 */
	private Comparator<EWFile> secondaryComparator;
	/**
	 * change the encrypted first primary sorting comparison
	 * @param encryptedFirst if yes sort encrypted first in list model
	 */
	public void setEncryptedFirstComparison (final boolean encryptedFirst) {
		this.primaryComparator = encryptedFirst ? EWFile.ENCRYPTED_PARTIAL_ORDER : ALLZERO;
	}
	/**
	 * change the display view secondary sorting comparison
	 * @param comparator a comparator for a non-tree view, or null otherwise
	 */
	public void setDisplayStyleComparison (final Comparator<EWFile> comparator) {
		this.secondaryComparator = comparator == null ? ALLZERO : comparator;
	}
	/**
	 * sorting
	 * event reporting disabled while performing and catches all
	 */
	public void sort() {
		if (!SwingUtilities.isEventDispatchThread()) {
			onEDT( () -> {
				sort();
				return null;
			} );
			return;
		}
		if (isEmpty()) {
			return;
		}
		// The previous flag is restored rather than cleared, so a sort inside an active
		// EventSuspension keeps events suspended until close.
		final boolean oldEvSusp = this.eventsSuspended;
		final SysUtils.Stopwatch watch = SysUtils.Stopwatch.GO();
		try {
			this.eventsSuspended = true;
			// The primary comparator orders encrypted files first when enabled, then the display
			// style, then the case-insensitive name. ALLZERO makes a disabled stage fall through
			// to the next one.
			this.storage.sort(this.primaryComparator
					.thenComparing(this.secondaryComparator)
					.thenComparing(BYNAME));
		} catch (Throwable ex) {
			LOGGER.error("Error while sorting the list model!", ex);
		} finally {
			LOGGER.trace("completed sort in {}", watch.stop().format());
			this.eventsSuspended = oldEvSusp;
			// This one change event replaces per-element events, because a sort can move every
			// row.
			fire(0, 0, size() -1);
		}
	}
	/**
	 * finds the file with the given path using a storage stream
	 * (equal paths check is sufficient here)
	 * @param path path to match
	 * @return EWFile requested path matches specified file or null if does not exist
	 */
	public EWFile findMatchingPath (final Path path) {
		if (path == null) {
			return null;
		} else {
			return storageStream(true)
					.filter( ef -> ef.equalPaths(path) )
					.findFirst().orElse(null);
		}
	}
	/**
	 * @return the count of unique file extensions
	 */
	public int getUniqueFileTypesCount() {
		return this.extensionCounts.size();
	}
	/**
	 * get the number of files with the specified file type
	 * @param ex the type to count
	 * @return number of files with that extension
	 * @throws NullPointerException if ex is null
	 */
	public int getFileTypeCount (final FileType ex) {
		// A type with no files reports 0, because zero counts are never stored.
		return this.extensionCounts.getOrDefault(Objects.requireNonNull(ex, "null filetype"), ZERO);
	}
	/**
	 * @return the total size
	 */
	public long getTotalFileSize () {
		return this.fileSize;
	}
	/**
	 * increment or decrement count for this file type
	 * 
	 * @param file
	 *            the changed file; files without a file type are ignored
	 * @param sign
	 *            + or - 1
	 * @throws NullPointerException
	 *             if file is null
	 */
	private void adjustCountForExtension (final EWFile file, final Integer sign) {
		try {
			final FileType ft = file.getFileType();
			if (ft == null) {
				return;
			}
			// Returning null from compute drops the entry, so a type whose count reaches zero
			// disappears from the map and getUniqueFileTypesCount counts only types that are
			// present. A decrement on an absent type gives -1, which also yields null.
			final Integer result = this.extensionCounts.compute(ft, (ex, current) -> {
				final int eC = (current != null ? current.intValue() : 0) + sign.intValue();
				return eC > 0 ? Integer.valueOf(eC): null;
			});
			LOGGER.trace("After {} for <<{}>> running eC is {}", sign, file.toString(), result);
		} catch (final IllegalArgumentException ex) {
			// leave the stats unchanged
			return;
		}
	}
	/**
	 * default count for types not in the map
	 */
	private static final Integer ZERO = 0;
	/**
	 * add on 1 to the bin for this extension
	 */
	private static final Integer PLUSONE = 1;
	/**
	 * subtract 1 from this bin for this type
	 */
	private static final Integer MINUSONE = -1;
	/** UID */
	private static final long serialVersionUID = -1670409543646340007L;
	/** event suspension - invokes sort on end */
	private class EventSuspension implements AutoCloseable {
		private EventSuspension() {
			super();
			// Construction suspends events at once, so creating one outside try-with-resources
			// leaves events off until close.
			FileListModel.this.setListEventsSuspended(true);
		}
		@Override
		public void close() {
			// Close always re-enables events and sorts. The sort's full change event tells
			// listeners about everything that happened while suspended.
			FileListModel.this.setListEventsSuspended(false);
			FileListModel.this.sort();
		}
	}
	/**
	 * creates a resource tracker object that will suspend event delivery until closed at which time it will fire a full change
	 * event - use try with resources
	 * @return the suspender
	 */
	public AutoCloseable suspEvSort () {
		return new EventSuspension();
	}
}
