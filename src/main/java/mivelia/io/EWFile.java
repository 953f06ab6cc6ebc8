/*
 * Represents one disk entry as it was examined at construction. The path is made absolute and
 * replaced by its real path when the entry can be examined, then classified into a Status along
 * with size, extension-based FileType and the header facts read by WzdInputStreamV3.getFacts. The
 * static factories turn names or glob/regex match arguments into paths, expand them through
 * FileUtils.expandTree, and build instances in parallel through newResolvePathsAgainstBase. Each
 * instance splits _path after _fele leading elements into a base and a stored relative name, which
 * determinePathPieces computes lazily on the first getBasePath or getStoredPath call. renderVisual
 * caches one rendering for the last style and reads RENDER_FORMATS, so initRenderingFormats must
 * run first. Equality, hashing and natural order all go by _path.
 */
package mivelia.io;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.bits.FileDisplayStyle;
import mivelia.util.FileUtils;
import mivelia.util.LambdaExceptionUtil;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Mediates access to target files: tests access once, caches results into a few elements which
 * can be accessed quickly later.  These cached values are not necessarily tracking an
 * actual target in the filesystem, so don't rely on this class as a means to provide locking:
 * external processes can change the state of the filesystem, so verify in
 * real time before acting.
 *
 * <P>What an instance properly represents is an object answering questions about a disk entry
 * as it stood at the time it was examined.
 *
 * <P><b>Class invariant:</b>  The pathname inside this object is an absolute path at all times.
 * With the exception of a failed creation or an uninitialized object laying around.
 *
 * <P>Some of these entities may be <i>directories</i> rather than <i>files</i>, or possibly
 * neither.
 *
 * <P><b>Rendering:</b> instances can act like constants for a given FileDisplayStyle (q.v.).
 */
public class EWFile implements Comparable<EWFile>
  {
    /**
     * Format with one %s slot for the name that could not be turned into a Path; used in the
     * factories' IllegalArgumentException messages.
     */
    private static final String ERRMSGF_BAD_PATH;
    /**
     * Heading logged before the list of paths that a tree expansion reported as troublesome.
     */
    private static final String ERRMSGL_UNREADABLE;
    protected static final Logger LOGGER;
    protected static final DesktopProvider DESKTOP;
    /**
     * Default base that determinePathPieces keeps when the path cannot be split.
     */
    protected static final Path SAFE_FALLBACK_LOCATION;
    /**
     * Sentinel stored path for a filesystem root. newResolvePathsAgainstBase compares it with ==
     * rather than equals, so determinePathPieces must hand out this very instance.
     */
    protected static final Path STORED_FOR_ROOT;

    /**
     * DESKTOP is assigned before SAFE_FALLBACK_LOCATION because the fallback is read from it.
     */
    static
      {
        ERRMSGF_BAD_PATH = "This platform cannot treat '%s' as a pathname.";
        ERRMSGL_UNREADABLE = "These files cannot be read (they may no longer exist, or they may have permissions which do not allow access):";

        LOGGER = Log.getFor(EWFile.class);
        DESKTOP = DesktopProvider.getInstance();
        SAFE_FALLBACK_LOCATION = DESKTOP.getDesktopPath();
        STORED_FOR_ROOT = Paths.get("");
      }

    public static final EWFile[] EMPTYARRAY = new EWFile[0];

    /*
     * -- FACTORY METHODS --
     */
    public static EWFile newResolveNameAgainstBase(Path from, String name)
      {
        // The absolute base is both the resolve target and the relative root, so a relative name
        // gets a stored name under the base: base /home/u and name docs/a.txt give stored
        // docs/a.txt. resolve keeps an absolute name unchanged, and if that name lies outside the
        // base, the whole path minus its root becomes the stored name.
        final Path base = from.toAbsolutePath();
        final Path path = Paths.get(name);

        // Flags: fall back to the full path when the base is not a prefix, do not require the base
        // to exist, and stop initialization early when the target does not exist.
        return new EWFile(base.resolve(path), base, true, false, true, null);
      }

    /**
     * Resolves each name against the absolute form of from, expands every result through
     * FileUtils.expandTree, and builds an EWFile for each listed path. The instances are returned
     * paired with the paths the expansion could not read. Null or empty names give two empty
     * lists, and a name the platform cannot parse raises IllegalArgumentException carrying that
     * name.
     */
    public static SysUtils.Pair<List<EWFile>, List<Path>>
        newResolveNamesAgainstBase(final Path from, final String... names)
        throws IllegalArgumentException
      {
        if ((null == names) || (0 == names.length))
          return SysUtils.Pair.mkpair(Collections.emptyList(), Collections.emptyList());

        Path absfrom;
        Path subpaths[];
        // Holds the name being resolved so the error message can quote it; it reads <unknown> only
        // when the failure comes before the loop.
        String error_element = "<unknown>";
        try
          {
            absfrom = from.toAbsolutePath();
            // A base that is not a directory only draws a warning; resolution continues.
            if (!Files.isDirectory(absfrom))
              LOGGER.warn("Absolute path '{}' does not refer to a directory, this might get ugly...",absfrom);
            LOGGER.trace("Resolving {} name(s) against '{}'",names.length,absfrom);
            subpaths = new Path[names.length];
            for (int i = 0; i < subpaths.length; ++i)
              { error_element = names[i]; subpaths[i] = absfrom.resolve(error_element); }
          }
        catch (InvalidPathException e)
          { throw new IllegalArgumentException(String.format(ERRMSGF_BAD_PATH,error_element),e); }

        // The visitor returns every path unchanged, so nothing is filtered here, unlike the
        // matcher visitor in newMatchNamesAgainstBase, which returns null for excluded entries.
        FileUtils.Expansion expanded = FileUtils.expandTree((fpath,fattr,isFinal) -> fpath,true,subpaths);
        LOGGER.info("Resolving {} path(s) with {} trouble points.",expanded.listed_file_count,expanded.troublesome_files.size());
        if (expanded.troublesome_files.size() > 0)
          {
            LOGGER.error(ERRMSGL_UNREADABLE);
            expanded.troublesome_files.forEach(pth -> LOGGER.error("-> '{}'",pth));
          }
        // Flattens the nested result lists of the expansion into one list for instance creation.
        List<Path> paths = new java.util.LinkedList<>();
        for (List<Path> elem : expanded.lists) paths.addAll(elem);

        // postcondition: all relative resolutions have been converted into paths which can be fully instantiated
        return SysUtils.Pair.mkpair(EWFile.newResolvePathsAgainstBase(Constants.isDebug("cli")
               ? (fobj -> System.err.format("  %s || <<%s>>\n",fobj.getStatistics(),fobj.getStoredName())) : null, absfrom, paths),
                expanded.troublesome_files);
      }

    /**
     * Each parameter has the form syntax:pattern[:directory]. The directory is resolved against
     * SysUtils.getUserBaseDir(), not against from, its tree is walked, and regular files whose
     * path relative to that directory matches the pattern are kept. Matches and unreadable paths
     * from all parameters are concatenated, then EWFiles are built with from as relative root. A
     * match under from therefore gets a stored name relative to it, and one elsewhere keeps its
     * full path minus root.
     */
    public static SysUtils.Pair<List<EWFile>, List<Path>>
        newMatchNamesAgainstBase(final Path from, final List<String> params)
        throws IllegalArgumentException
      {
        if ((null == params) || (0 == params.size()))
          return SysUtils.Pair.mkpair(Collections.emptyList(), Collections.emptyList());

        Path absfrom;
        String error_element = "<unknown>";
        try
          {
            absfrom = from.toAbsolutePath();
            if (!Files.isDirectory(absfrom))
              LOGGER.warn("Absolute path '{}' does not refer to a directory, this might get ugly...",absfrom);
            LOGGER.trace("Matching name(s) against '{}'",absfrom);
          }
        catch (InvalidPathException e)
          { throw new IllegalArgumentException(String.format(ERRMSGF_BAD_PATH,error_element),e); }

        List<Path> all_matches = new ArrayList<>();
        List<Path> all_failures = new ArrayList<>();
        FileUtils.Expansion expanded;
        Path search;
        String pattern;
        final FileSystem fs = FileSystems.getDefault();

        for (String arg : params)
          {
            // A limit of 3 keeps any further colons in the directory part, so glob:*.txt:C:\data
            // splits into glob, *.txt and C:\data.
            String[] pieces = arg.split(":",3);
            pattern = "<unknown>";
            // With no third piece the directory is empty, and resolving an empty path yields the
            // user base directory itself.
            error_element = ((pieces.length == 3) ? pieces[2] : "");
            try
              { search = SysUtils.getUserBaseDir().resolve(error_element); }
            catch (InvalidPathException e)
              { throw new IllegalArgumentException(String.format(ERRMSGF_BAD_PATH,error_element),e); }
            // Syntax names are case-insensitive, and the aliases are normalized to glob or regex,
            // the two syntaxes FileSystem.getPathMatcher is required to support. error_element is
            // reused to hold that name.
            switch (pieces[0].toLowerCase())
              {
                case "glob": case "g": error_element = "glob"; break;
                case "regex": case "regexp": case "r": error_element = "regex"; break;
                default: throw new IllegalArgumentException("invalid matcher syntax");
              }
            // getPathMatcher needs the syntax:pattern form, so g:*.txt:docs becomes glob:*.txt.
            pattern = error_element + ':' + pieces[1];
            LOGGER.trace("Matching pattern '{}'",pattern);

            PathMatcher patternMatcher = null;
            // getPathMatcher signals a bad pattern with IllegalArgumentException (for regex,
            // PatternSyntaxException is a subclass); it is rethrown with a message naming the
            // --match option.
            try
              { patternMatcher = fs.getPathMatcher(pattern); }
            catch (IllegalArgumentException e)
              { throw new IllegalArgumentException(String.format("Incorrect argument to --match:  %s",Log.d(e)),e); }
            // Effectively final copies for the lambda, since search and patternMatcher are
            // assigned more than once.
            final PathMatcher _shadow_pM_ala_lambda_maneuver = patternMatcher; final Path _shadow_s_ala_lambda_maneuver = search;
            LOGGER.trace("Resolving relative matched names in '{}' against '{}'",_shadow_s_ala_lambda_maneuver,absfrom);
            expanded = FileUtils.expandTree((fpath,fattr,isFinal) ->
                {  // note: <*match*> param to pathmatcher is relative to original search parameter!!
                   if (isFinal && fattr.isRegularFile())
                     {
                       // The matcher sees the path relative to the search directory. With search
                       // /home/u/docs, the file /home/u/docs/a/b.txt is tested as a/b.txt, which
                       // glob *.txt does not match because * stops at a separator, while **.txt
                       // does.
                       final Path mfpath = _shadow_s_ala_lambda_maneuver.relativize(fpath);
                       if (_shadow_pM_ala_lambda_maneuver.matches(mfpath))
                         { LOGGER.trace("matched '{}'",mfpath); return fpath; }
                       else
                         { LOGGER.trace("NOT match '{}'",mfpath); }
                     }
                   else LOGGER.trace("Excluding '{}' because it is not a regular file.",fpath);
                   return null;
                 },true,new Path[] { _shadow_s_ala_lambda_maneuver });
            LOGGER.info("Match argument '{}' matched {} path(s) with {} trouble points.",arg,expanded.listed_file_count,expanded.troublesome_files.size());
            if (expanded.troublesome_files.size() > 0)
              {
                LOGGER.error(ERRMSGL_UNREADABLE);
                expanded.troublesome_files.forEach(pth -> LOGGER.error("-> '{}'",pth));
              }
            List<Path> matches = new java.util.LinkedList<>();
            for (List<Path> elem : expanded.lists) matches.addAll(elem);
            // Results of every argument accumulate; an argument that throws aborts the whole call,
            // discarding earlier matches.
            all_matches.addAll(matches); all_failures.addAll(expanded.troublesome_files);
          }

        // postcondition: all relative resolutions have been converted into paths which can be fully instantiated
        return SysUtils.Pair.mkpair(EWFile.newResolvePathsAgainstBase(Constants.isDebug("cli")
               ? (fobj -> System.err.format("  %s || <<%s>>\n",fobj.getStatistics(),fobj.getStoredName())) : null, absfrom, all_matches),
                all_failures);
      }

    /**
     * Builds one EWFile per path on a parallel stream, resolving each path against base, which
     * also serves as relative root. Entries whose stored path is the root sentinel are dropped,
     * the action runs on each kept instance, and the rest are collected into the list from
     * constructor. The action may be called from several threads at once. Paths that do not exist
     * still yield instances, in the partly initialized state the constructor leaves.
     */
    public static <ListT extends List<EWFile>, PerExcept extends Exception>
    List<EWFile> newResolvePathsAgainstBase(final LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> perElementAction, Supplier<ListT> constructor, final Path base, final Collection<Path> paths) throws PerExcept
      {
        // A null action becomes a no-op, so the peek step needs no null test.
        final LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> action =
            (null != perElementAction) ? perElementAction : (fobj) -> { };
        try
          {
            return paths.parallelStream()
                .map(path -> {
                               EWFile new_obj = new EWFile(base.resolve(path),base,true,false,true,null);
                               // Calling getStoredPath here computes the path pieces eagerly; the
                               // identity test matches only the STORED_FOR_ROOT instance that
                               // determinePathPieces assigns for a root.
                               if (new_obj.getStoredPath() == STORED_FOR_ROOT)
                                 { LOGGER.info("Dropping entry for root directory '{}'",path); return null; }
                               return new_obj;
                             })
                .filter(Objects::nonNull)
                .peek(LambdaExceptionUtil.rethrowConsumer(action))
                .collect(constructor, List::add, List::addAll);
          }
        catch (Exception e)
          {
            // fillInStackTrace records the current stack into the exception before it is logged.
            // The cast to PerExcept is unchecked under erasure, so the exception leaves with
            // whatever type it arrived with.
            e.fillInStackTrace();
            LOGGER.error("Failure during list resolution:  {}", Log.d(e));
            LOGGER.error("Rethrowing; stack trace follows:  ", e);
            throw (PerExcept)e;
          }
      }

    /**
     * Same as the overload above, collecting into an ArrayList.
     */
    public static <PerExcept extends Exception> List<EWFile> newResolvePathsAgainstBase(final LambdaExceptionUtil.Consumer_WithExceptions<EWFile, PerExcept> perElementAction, final Path base, final Collection<Path> paths) throws PerExcept
      {
        return newResolvePathsAgainstBase(perElementAction, ArrayList::new, base, paths);
      }

    // -----------------  CLASS DATA AND TYPES --------------

    protected enum Status
      {
        /**
         * Constants are ordered by how much is known. exists() and the constructor's check against
         * SANEPATH compare ordinals, and getStatusCode and the statistics message expose them, so
         * reordering changes both behavior and the reported numbers.
         */
        UNKNOWN,
        /**
         * An absolute path was obtained, but the entry was not found to exist.
         */
        SANEPATH,
        /**
         * Exists but is neither a readable regular file nor a directory, for example an unreadable
         * regular file.
         */
        EXISTS_NOTFILE,
        EXISTS_NORMAL,
        /**
         * Also set for a path listed by FileUtils.roots() that failed the existence tests.
         */
        EXISTS_DIRECTORY,
        /**
         * A readable regular file whose header facts report fver greater than 0.
         */
        EXISTS_ENCRYPTED;
        /**
         * True for EXISTS_NOTFILE and every later constant, such as EXISTS_DIRECTORY; false for
         * UNKNOWN and SANEPATH.
         */
        boolean exists() { return (this.compareTo(EXISTS_NOTFILE) >= 0); }
        }

    // -----------------  INSTANCE DATA AND CONSTRUCTORS ----
    protected final Path _path;
    /**
     * Split of _path into base and stored relative parts; determinePathPieces fills them lazily,
     * and they are null until then.
     */
    protected Path _base, _stored;
    // all of these are *post-resolution* names
    protected int _fele = 0;
    /**
     * Set only for files, so directories and missing entries report 0.
     */
    protected long _size = 0;
    protected FileType _type;
    protected Status _status;
    /**
     * True when DESKTOP reports the entry as a temporary file, or when it sits on storage that is
     * read-only or could not be examined.
     */
    protected boolean _mustRelocate;
    /**
     * Diagnostic line built at the end of construction; it keeps the incomplete marker when
     * construction stops early.
     */
    protected String _statisticsMsg;
    /**
     * Header facts of a file, or null when none were read.
     */
    protected WzdInputFact _peek = null;

    /**
     * Leaves _path null and status UNKNOWN, so determinePathPieces does nothing and the path
     * getters return null.
     */
    protected EWFile()
      {
        _path = null;
        _status = Status.UNKNOWN;
      }

    public EWFile(File file)
      { this(file.toPath()); }

    /**
     * Without a relative root the stored name is just the last element: /a/b/c.txt gives _fele 2,
     * base /a/b and stored c.txt.
     */
    public EWFile(Path file)
      {
        this(file,null,false,false,true,null);
      }

    /**
     * The stored name is taken relative to relativeRoot when it prefixes the path; otherwise it is
     * the full path minus root.
     */
    public EWFile(Path file, Path relativeRoot)
      {
        this(file,relativeRoot,true,false,true,null);
      }

    /**
     * When fattrPrefetched is given, it replaces the existence and type checks in determineStatus.
     * If the entry does not exist, requireExists stops initialization before size, type and the
     * name split are set.
     */
    private EWFile(Path file, Path relativeRoot, boolean fullPathNameIfRelativeCanNotBeResolved, boolean relativeRootMustExist, boolean requireExists,
                   BasicFileAttributes fattrPrefetched)
      {
        _status = Status.UNKNOWN;
        _statisticsMsg = "{incomplete EWFile initialization}";

        // Path.toAbsolutePath reports failure with IOError; the object then keeps a null path and
        // UNKNOWN status.
        try
          { file = file.toAbsolutePath(); }
        catch (IOError e)
          {
            LOGGER.error("Name '{}' could not be converted to an absolute path:  {}",file,Log.d(e));
            _path = null;
            return;
          }

        _status = Status.SANEPATH;
        // determineStatus returns null only for a non-absolute path, which cannot happen after the
        // conversion above. The path it returns can be the real path with symbolic links resolved,
        // so _path may differ from the argument.
        StatusPack sp = Objects.requireNonNull(determineStatus(file,fattrPrefetched),"somehow un-absolute'd previous path");
        _path = sp.path;
        _status = sp.status;
        // UNKNOWN means examination failed; the remaining fields keep their defaults.
        if (_status.compareTo(Status.SANEPATH) < 0)
          { LOGGER.error("Name '{}' fails all status tests!",file); return; }

        boolean mayRelocate = DESKTOP.isTemporaryFile(_path);
        // Check for read-only entries...
        boolean mayOverwrite = true;
        try
          {
            FileStore fs = Files.getFileStore(_path);
            // mayOverwrite receives the read-only flag of the store, and true forces relocation
            // below.
            mayOverwrite = fs.isReadOnly();
            if (mayOverwrite) LOGGER.info("EWFile '{}' is on read-only storage '{}' of type '{}'",_path,fs.name(),fs.type());
          }
        catch (IOException e)
          { LOGGER.info("Cannot determine storage type for '{}' because {}",_path,Log.d(e)); /* suppress write locations if we cannot retrieve state */ }
        _mustRelocate = mayRelocate || mayOverwrite;

        // Missing entries return here with _fele 0, so the stored name will be the full path minus
        // root, and the statistics message stays the incomplete marker.
        if (requireExists && !_status.exists())
          {
            LOGGER.warn("EWFile '{}' failed existence test:  status {}",_path,_status.ordinal());
            return;
          }

        // Only files take size, header facts and type; directories keep 0 and null.
        if (isFile())
          {
            _size = sp.size;
            _peek = sp.peek;
            _type = sp.type;
          }

        // Stays null when no relative root applies or it could not be examined, leaving the choice
        // to the fallback below.
        Integer twidget = null;  // base element count
        if (null != relativeRoot)
          try
            {
              relativeRoot = relativeRoot.toAbsolutePath();
              // When the root must exist and does, it is replaced by its real path and must be a
              // directory; otherwise an error is logged and no count is set. _path is already a
              // real path, so a root given through a symbolic link that is not resolved here fails
              // the prefix test and falls back to 0. For example, _path /home/u/docs/a/b.txt with
              // root /home/u/docs gives 3.
              if (relativeRootMustExist && Files.exists(relativeRoot) && !Files.isDirectory(relativeRoot = relativeRoot.toRealPath()))
                LOGGER.error("Base path '{}' is not a directory!",relativeRoot);
              else if (_path.startsWith(relativeRoot))
                twidget = relativeRoot.getNameCount();
              else
                { LOGGER.debug("Base path '{}' not a prefix of '{}' so defaulting to full element.", relativeRoot, _path); twidget = 0; }
            }
          catch (IOException e)
            { LOGGER.error("Base path '{}' could not be converted to an absolute path:  {}",relativeRoot,Log.d(e)); }

        // Fallback: either the full path, or all elements but the last so that only the file name
        // is stored.
        if (null == twidget)
          if (fullPathNameIfRelativeCanNotBeResolved)
            twidget = 0;
          else
            twidget = _path.getNameCount() - 1;  // will potentially resolve only to the filename itself

        // Clamps negatives: a root path has 0 elements, so the fallback above yields -1, which
        // becomes 0.
        _fele = ((twidget > 0) ? twidget : 0);

        // First flag: d for a directory, t for a temporary file, T for other relocation (read-only
        // or unexamined storage), - otherwise.
        int xx = 0;
        switch (_status)
          {
            case EXISTS_DIRECTORY: xx = (int)'d'; break;
            default: xx = (mayRelocate ? 't' : (_mustRelocate ? 'T' : '-')); break;
          }
        // Second flag encodes the key size from the header facts: 128 as 1, 192 as 9, 256 as 2,
        // and anything else or no facts as -.
        int yy = 0;
        if (null != _peek) switch (_peek.keysize)
          {
            case 128: yy = (int)'1'; break;
            case 192: yy = (int)'9'; break;
            case 256: yy = (int)'2'; break;
          }
        if (0 == yy) yy = (int)('-');
        // Third flag: m when the header facts carry metadata.
        int zz;
        if ((null != _peek) && (null != _peek.meta))
          zz = (int)'m';
        else
          zz = (int)('-');
        // The explicit indexes print the type ordinal before _fele. For example, a readable
        // 1024-byte /a/b/c.txt built by EWFile(Path) with no type, facts or relocation gives EWF
        // [3,-,-,-] /a/b/c.txt [->2] 1,024 -WIF; the grouping separator follows the default
        // locale.
        _statisticsMsg = String.format("EWF [%1$d,%2$c,%3$c,%4$c] %5$s [%9$s>%6$d] %7$,d %8$s",
                _status.ordinal(), xx, yy, zz, _path.toString(), _fele, _size, (null != _peek ? _peek.toString() : "-WIF"), (null != _type ? Integer.toString(_type.ordinal()) : "-"));
        LOGGER.debug(_statisticsMsg);
      }

    /**
     * Carries determineStatus results to the constructor: the possibly real path, the status, and
     * for files the size, header facts and type.
     */
    private static class StatusPack
      {
        public Path path = null;
        public Status status = Status.UNKNOWN;
        public long size = 0;
        public WzdInputFact peek = null;
        public FileType type = null;
      }

    /**
     * Classifies an absolute path and returns null for a relative one. Prefetched attributes skip
     * the existence tests and are trusted for the regular-file and directory checks, though
     * readability is still tested on disk.
     */
    private StatusPack determineStatus(Path file, BasicFileAttributes attr)
      {
        if (!file.isAbsolute())
          { LOGGER.error("dS: Call to determine status for '{}' fails preconditions!",file); return null; }
        StatusPack rv = new StatusPack();
        try
          {
            rv.status = Status.SANEPATH;
            // both tests are needed: neither Files.notExists() nor Files.exists() alone is conclusive
            if ((null == attr) && (Files.notExists(file) || !Files.exists(file)))
              LOGGER.trace("dS: File '{}' doesn't seem to exist.",file);
            else
              try
                {
                  rv.status = Status.EXISTS_NOTFILE;
                  // toRealPath resolves symbolic links; if it fails, the IOException sets UNKNOWN
                  // and the absolute path is kept.
                  file = file.toRealPath();
                  if (null != attr)
                    {
                      BasicFileAttributes fattr = attr;
                      // An unreadable regular file stays EXISTS_NOTFILE.
                      if (fattr.isRegularFile() && Files.isReadable(file))
                        rv.status = Status.EXISTS_NORMAL;
                      else if (fattr.isDirectory())
                        rv.status = Status.EXISTS_DIRECTORY;
                      else
                        LOGGER.error("dS: File '{}' exists but failed attribute tests!",file);
                    }
                  else
                    {
                      if (Files.isRegularFile(file) && Files.isReadable(file))
                        rv.status = Status.EXISTS_NORMAL;
                      else if (Files.isDirectory(file))
                        rv.status = Status.EXISTS_DIRECTORY;
                    }
                }
              catch (IOException e)
                { LOGGER.error("dS: File '{}' exists but could not be examined:  {}",file,Log.d(e)); rv.status = Status.UNKNOWN; }
          }
        catch (Throwable e)
          { LOGGER.error("dS: File '{}' could not be examined:  {}",file,Log.d(e)); rv.status = Status.UNKNOWN; }
        finally
          { rv.path = file; }
        // A file gets a type from its normalized extension, or null when the lookup rejects it,
        // then its size and header facts. fver above 0 upgrades the status to EXISTS_ENCRYPTED. An
        // IOException drops the status to UNKNOWN, so the entry no longer counts as a file.
        if (rv.status == Status.EXISTS_NORMAL)
          {
            try
              { rv.type = FileType.lookupByExt(FileUtils.getNormalizedExtension(file)); }
            catch (IllegalArgumentException e)
              { rv.type = null; }
            try
              {
                rv.size = (null != attr ? attr.size() : Files.size(file));
                rv.peek = WzdInputStreamV3.getFacts(file);
                if ((null != rv.peek) && (rv.peek.fver > 0))
                  rv.status = Status.EXISTS_ENCRYPTED;
              }
            catch (IOException e)
              { LOGGER.warn("dS: Unable to access {}:  {}",file,Log.d(e)); rv.status = Status.UNKNOWN; }
          }
        else if ((rv.status == Status.SANEPATH) && FileUtils.roots().contains(file))
            { LOGGER.trace("dS: File '{}' detected as root, forcing directory",file); rv.status = Status.EXISTS_DIRECTORY; }
        // rv.path is set in finally, so every outcome carries a path: the real one if toRealPath
        // succeeded, otherwise the absolute input. An entry still at SANEPATH that
        // FileUtils.roots() lists has been forced to EXISTS_DIRECTORY by this point.
        return rv;
      }

    // -----------------  INSTANCE METHODS AND FUNCTIONS ----
    public File getFile()
      { return _path.toFile(); }

    public Path getFullPath()
      { return _path; }

    /**
     * Splits _path once, on the first call that finds both parts null and a status of at least
     * SANEPATH. The defaults are the desktop as base and the whole path as stored name, and the
     * finally block assigns them even after an early return, so a failure leaves those defaults in
     * place. Only the assignment is synchronized.
     */
    private void determinePathPieces()
      {
        if ((null == _base) && (null == _stored) && (_status.compareTo(Status.SANEPATH) >= 0))
          {
            Path b = SAFE_FALLBACK_LOCATION;
            Path s = _path;
            try
              {
                Path root = _path.getRoot();
                if (null == root)
                  { LOGGER.error("Cannot extract a filesystem root!  Path was '{}'",_path); return; }
                // Zero elements means _path is a root; an existing root gets the STORED_FOR_ROOT
                // sentinel.
                int twidget = _path.getNameCount();
                if (twidget == 0)
                  {
                    if (_status.exists() && _path.equals(root))
                      {
                        LOGGER.warn("...did you choose a root directory as input?  Egad.");
                        s = STORED_FOR_ROOT;
                      }
                    else
                      { LOGGER.error("Path '{}' unequal to root '{}' yet has a zero element count?",_path,root); return; }
                  }
                else
                  try
                    {
                      // Elements from _fele onward form the stored name: /home/u/docs/a/b.txt with
                      // _fele 3 gives a/b.txt. When _fele equals the count, as when the path is
                      // the relative root itself, subpath rejects the empty range and the stored
                      // name stays the full path.
                      s = _path.subpath(_fele,twidget);
                      if (s.isAbsolute())
                        { LOGGER.warn("Request for stored name calculated '{}' but still tested as absolute.",s); s = root.relativize(s); }
                    }
                  catch (IllegalArgumentException e)
                    { LOGGER.error("Request for stored name of a root directory?  {}",Log.d(e)); }
                try
                  {
                    // The base is the root plus the first _fele elements, such as / plus
                    // home/u/docs; with _fele 0 it is the root alone.
                    if (_fele > 0)
                      b = root.resolve(_path.subpath(0,_fele));
                    else
                      b = root;
                  }
                catch (IllegalArgumentException e)
                  { LOGGER.error("Request for unbuildable base name?  {}",Log.d(e)); }
              }
            finally
              { synchronized(this) { _base = b; _stored = s; } }
          }
      }

    public Path getBasePath()
      { determinePathPieces(); return _base; }

    public Path getStoredPath()
      { determinePathPieces(); return _stored; }

    /**
     * String.valueOf turns a null stored path into the text null.
     */
    public String getStoredName()
      { return String.valueOf(getStoredPath()); }

    public String getDisplayedName()
      { return getStoredName(); }

    public long getFileSize()
      { return _size; }

    public boolean isDir()
      { return (_status == Status.EXISTS_DIRECTORY); }

    /**
     * Encrypted entries count as files too.
     */
    public boolean isFile()
      { return (_status == Status.EXISTS_NORMAL) || (_status == Status.EXISTS_ENCRYPTED); }

    public boolean isEncrypted()
      { return (_status == Status.EXISTS_ENCRYPTED); }

    /** Checks the underlying filesystem and *changes this object's state* depending on whether or not the target exists.
     * The result can of course be outdated as soon as the call returns.
     * @return whether or not the underlying filesystem target exists
     */
    public boolean is()
      {
        // Re-examines the disk and updates only the status; path, size, type and header facts keep
        // their construction values.
        StatusPack sp = determineStatus(_path,null);
        if (null == sp) return false;
        _status = sp.status;
        return _status.exists();
      }

    public int getStatusCode()
      { return _status.ordinal(); }

    public boolean mustRelocate()
      { return _mustRelocate; }

    public String getStatistics()
      { return _statisticsMsg; }

    public WzdInputFact peekdata()
      { return _peek; }

    public FileType getFileType()
      { return _type; }

    /**
     * Returns 0 without header facts. For fver 2 or lower the recorded key size is ignored and 128
     * is reported, so fver 1 with keysize 256 gives 128.
     */
    public int getAESKeySize()
      { return ((null != _peek) ? ((_peek.fver > 2) ? _peek.keysize : 128) : 0); }

    public WzdMeta metadata()
      { return (null != _peek ? _peek.meta : null); }

    /**
     * Hash, order and equality all use _path, which for an existing entry is its real path.
     * Instances built from a symbolic link and from its target are therefore equal when both could
     * be examined.
     */
    @Override
    public int hashCode()
      { return _path.hashCode(); }

    @Override
    public int compareTo(EWFile them)
      { return this._path.compareTo(them._path); }

    @Override
    public boolean equals(Object them)
      {
        return (them == this) ? true
                : ((!(them instanceof EWFile)) ? false
                            : this.equalPaths(((EWFile)them)._path));
      }

    public final boolean equalPaths(Path thoseothers)
      { return _path.equals(thoseothers); }

    public String toString()
      { return _path.toString(); }

    /**
     * Resolves the transformed stored name against the desktop if this entry must be relocated,
     * otherwise against its base path.
     */
    public Path safeTransform(Function<String, String> repl)
      { return (mustRelocate() ? DESKTOP.getDesktopPath() : getBasePath()).resolve(repl.apply(getStoredName())); }


    // ----------------  STATIC METHODS AND FUNCTIONS ---------
    public static void initRenderingFormats(String[] formats)
      { RENDER_FORMATS = formats; }


    /**
     * Reuseable interface which suggests how an object might be rendered and includes a null stub.
     */
    public interface VisualRepresentation
      {
        /**
         * Markup form; the default text form strips the HTML from it, and the default tooltip is
         * none.
         */
        String getHTML();
        default String getText() { return StringUtils.stripHTML(getHTML()); }
        default String getTooltip() { return null; }
      }


    /**
     * One-entry cache: the last style rendered and its result.
     */
    protected VisualRepresentation _visual_cached = null;
    protected Object _visual_key = null;

    /**
     * Returns the cached rendering when style equals the last one; otherwise it builds a new one
     * with the format at the style's ordinal. RENDER_FORMATS therefore needs one entry per
     * FileDisplayStyle constant in declaration order, set beforehand by initRenderingFormats. The
     * first call always builds, since the key starts null.
     */
    public VisualRepresentation renderVisual(FileDisplayStyle style)
      {
        if (style.equals(_visual_key)) return _visual_cached;
        _visual_key = style;
        VisualRepresentation vized = createRenderVisual(style, RENDER_FORMATS[style.ordinal()]);
        _visual_cached = vized;
        return _visual_cached;
      }

    /**
     * Splits the name into a prefix and a main part, HTML-encodes both and passes them as the two
     * %s arguments of fmtstr. FULL_PATH gives the base with a trailing separator plus the stored
     * name, such as /home/u/docs/ and a/b.txt; a base like / that already ends in the separator is
     * not doubled. RELATIVE_PATH uses the displayed name and NAME only the last path element, each
     * with an empty prefix.
     */
    protected VisualRepresentation createRenderVisual(FileDisplayStyle style, String fmtstr)
      {
        String part1 = null, part2 = null;

        switch (style)
          {
            case FULL_PATH:
              part1 = getBasePath().toString();
              int index = part1.length() - 1;
              if (part1.charAt(index) != File.separatorChar)
                part1 += File.separatorChar;
              part2 = getStoredName();
              break;

            case RELATIVE_PATH:
              part1 = "";
              part2 = getDisplayedName();
              break;

            case NAME:
              part1 = "";
              part2 = getFullPath().getFileName().toString();
              break;
          }
        final String encoded1 = StringUtils.encodeHTML(part1, true);
        final String encoded2 = StringUtils.encodeHTML(part2, true);
        final String foo_qt = String.format(fmtstr, encoded1, encoded2);

        // The formatted string is computed once and shared by both accessors.
        return new VisualRepresentation()
          {
            @Override
            public String getText()
              { return StringUtils.stripHTML(foo_qt); }
            @Override
            public String getHTML()
              { return foo_qt; }
          };
      }
    
    // For instantiating a default item
    public static EWFile getFakeForGUIPrototype()
      {
        // The Java installation directory exists, so this yields a fully initialized directory
        // entry.
        final Path dfp = Paths.get(System.getProperty("java.home"));
        return new EWFile(dfp, null,true,false,true,null);
      }


    // ---------------- STATIC MEMBERS -----------------------
    private static String[] RENDER_FORMATS;

    /* Orders encrypted items before unencrypted ones; items of equal encryption state compare equal */
    public static final Comparator<EWFile> ENCRYPTED_PARTIAL_ORDER;
    static
      {
        // Sorting with this puts encrypted entries ahead of the rest: a stable sort of [plain A,
        // encrypted B] yields [B, A]. It returns 0 for any two entries of the same kind, so it is
        // not consistent with equals.
        ENCRYPTED_PARTIAL_ORDER = (someobj,otherobj) ->
              {
                final boolean someobj_x = someobj.isEncrypted();
                final boolean otherobj_x = otherobj.isEncrypted();
                if (someobj_x == otherobj_x) return 0;
                if (someobj_x) return -1;
                if (otherobj_x) return 1;
                return 0;
              };
      }
  }
