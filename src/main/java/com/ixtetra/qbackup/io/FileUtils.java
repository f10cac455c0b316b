package com.ixtetra.qbackup.io;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.util.OperatingSystem;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

public class FileUtils
{
    /**
     * File names per platform that the system makes, which isEmptyDir does not count.
     */
    private static final Set<String> ignoredNames = new HashSet<>();
    private static Function<Path, Boolean> ignoredFilter;

    static
    {
        if (OperatingSystem.isWindows())
        {
            ignoredNames.add("desktop.ini");
            ignoredNames.add("Thumbs.db");

            ignoredFilter = p ->
            {
                if (ignoredNames.contains(p.getFileName().toString()))
                {
                    return true;
                }

                // A hidden system entry counts as ignored only directly under a drive root. An
                // error reading its attributes means it is counted.
                if (isRoot(p.getParent()))
                {
                    try
                    {
                        DosFileAttributes a = Files.readAttributes(p, DosFileAttributes.class);

                        return a.isHidden() && a.isSystem();
                    }
                    catch (IOException ex)
                    {
                    }
                }

                return false;
            };
        }
        else if (OperatingSystem.isMac())
        {
            ignoredNames.add(".DS_Store");

            ignoredFilter = p ->
            {
                return ignoredNames.contains(p.getFileName().toString());
            };
        }
        else
        {
            ignoredFilter = p -> false;
        }
    }

    /**
     * Get whether a folder contains no files. Files matched by the platform's ignore filter are not counted.
     * @param path Folder.
     * @return 
     * @throws java.io.IOException
     */
    public static boolean isEmptyDir(Path path) throws IOException
    {
        // A path that is not a folder, or does not exist, counts as empty.
        if (!Files.isDirectory(path))
        {
            // Not a folder so we're done
            return true;
        }

        // The filter runs for each entry, and any one entry that is not ignored makes the folder
        // non-empty.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(path, new DirectoryStream.Filter<Path>()
        {
            @Override
            public boolean accept(Path p) throws IOException
            {
                // ignoredFilter matches ignored files therefore we invert the result
                return !ignoredFilter.apply(p);
            }
        }))
        {
            return !s.iterator().hasNext();
        }
    }

    /**
     * Delete directory if it is empty. Does nothing if it isn't empty.
     * <p>
     * WARNING this deletes recursively!
     * @param path Folder.
     * @throws java.io.IOException
     */
    public static void deleteEmptyDirectory(Path path) throws IOException
    {
        if (isRoot(path))
        {
            // isRoot() only works on Path that have been converted with "toAbsolutePath".
            throw new IOException(ErrorCode.ERROR_IO_UNABLE_TO_DELETE_ROOT.getMessageText());
        }

        // The folder may hold only ignored files, so a delete of the whole tree is needed to
        // remove those too.
        if (exists(path) && Files.isDirectory(path) && isEmptyDir(path))
        {
            FileUtils.deleteTree(path, p -> {});
        }
    }

    /**
     * Get if this path represents a file system root.
     * <p>
     * WARNING only works if the path has been Converted with "toAbsolutePath".
     * @param path
     * @return 
     */
    public static boolean isRoot(Path path)
    {
        // A relative path also has zero names when it is empty, for example Paths.get(""), so it
        // is treated as a root as well.
        return path.getNameCount() == 0;
    }

    /**
     * Delete the recursive contents of the input directory and the directory itself. Does not follow symbolic links.
     * <p>
     * WARNING this deletes recursively!
     * @param path Path to start deletion from.
     * @param action Called for each path before it is deleted.
     * @throws java.io.IOException Upon failure to delete or when path is an absolute root.
     */
    public static void deleteTree(Path path, Consumer<Path> action) throws IOException
    {
        if (isRoot(path))
        {
            // isRoot() only works on Path that have been converted with "toAbsolutePath".
            throw new IOException(ErrorCode.ERROR_IO_UNABLE_TO_DELETE_ROOT.getMessageText());
        }

        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException
            {
                // Handle cancel.
                if (Thread.currentThread().isInterrupted())
                {
                    return FileVisitResult.TERMINATE;
                }

                action.accept(p);

                // If deleting one file fails, the walk stops with that IOException, and items
                // already deleted stay deleted.
                Files.delete(p);

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path p, IOException ex) throws IOException
            {
                // Handle cancel.
                if (Thread.currentThread().isInterrupted())
                {
                    return FileVisitResult.TERMINATE;
                }

                action.accept(p);

                // A folder is deleted only after all of its contents, because postVisitDirectory
                // runs after its children.
                Files.delete(p);

                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    /**
     * The Boolean is true for a folder and false for a file. A folder whose filter matches but
     * still holds files fails with an IOException.
     */
    public static void deleteTreeIf(Path path, BiPredicate<Path, Boolean> filter) throws IOException
    {
        if (isRoot(path))
        {
            // isRoot() only works on Path that have been converted with "toAbsolutePath".
            throw new IOException(ErrorCode.ERROR_IO_UNABLE_TO_DELETE_ROOT.getMessageText());
        }

        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException
            {
                // Handle cancel.
                if (Thread.currentThread().isInterrupted())
                {
                    return FileVisitResult.TERMINATE;
                }

                if (filter.test(p, false))
                {
                    Files.delete(p);
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path p, IOException ex) throws IOException
            {
                // Handle cancel.
                if (Thread.currentThread().isInterrupted())
                {
                    return FileVisitResult.TERMINATE;
                }

                if (filter.test(p, true))
                {
                    Files.delete(p);
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Best effort: every error is ignored and whatever could not be deleted is left in place.
     */
    public static void deleteTreeQuietly(Path path)
    {
        if (isRoot(path))
        {
            // isRoot() only works on Path that have been converted with "toAbsolutePath".
            return;
        }

        try
        {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException
                {
                    try
                    {
                        Files.delete(p);
                    }
                    catch (IOException ex)
                    {
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path p, IOException ex) throws IOException
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path p, IOException ex) throws IOException
                {
                    try
                    {
                        Files.delete(p);
                    }
                    catch (IOException ignored)
                    {
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ex)
        {

        }
    }

    /**
     * Moves source into target under its own name: with source a/b and target c, a/b/x ends up at
     * c/b/x.
     */
    public static void moveTree(Path source, Path target) throws IOException
    {
        if (isRoot(source))
        {
            // isRoot() only works on Path that have been converted with "toAbsolutePath".
            throw new IOException(ErrorCode.ERROR_IO_UNABLE_TO_MOVE_ROOT.getMessageText());
        }

        final Path fileName = source.getFileName();

        if (fileName == null)
        {
            throw new IOException("Unable to move root directory");
        }

        // preVisitDirectory creates target/name for each folder, so the files can then be moved
        // into it.
        createDirectories(target);

        Files.walkFileTree(source, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes a) throws IOException
            {
                FileUtils.createDirectories(resolveTarget(p));

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException
            {
                // An existing file at the target makes the move fail, because no REPLACE_EXISTING
                // option is passed.
                Files.move(p, resolveTarget(p));
                
                return FileVisitResult.CONTINUE;
            }

            public FileVisitResult deleteVisited(Path p, IOException ex) throws IOException
            {
                Files.delete(p);
                
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path p, IOException ex) throws IOException
            {
                // Each source folder is deleted only after all of its files have been moved out.
                return deleteVisited(p, ex);
            }

            private Path resolveTarget(Path path) 
            {
                final Path p = fileName.resolve(source.relativize(path));

                return target.resolve(p);
            }
        });
    }

    /**
     * Unlike Files.exists, an access error is thrown rather than reported as false.
     */
    public static boolean exists(Path path) throws IOException
    {
        try
        {
            // Files.size fails with NoSuchFileException when the path does not exist.
            Files.size(path);
            
            return true;
        }
        catch (NoSuchFileException ex)
        {
            return false;
        }
    }

    /**
     * Create a file. Overwrites when file exists.
     * @param path Path to the file to create.
     * @param attrs the attributes to atomically set when creating the file.
     * @throws java.io.IOException
     */
    public static void createFile(Path path, FileAttribute<?>... attrs) throws IOException
    {
        createParentDirectories(path);
        
        // TRUNCATE_EXISTING empties a file that already exists; the attributes apply only when the
        // file is new.
        try (FileChannel channel = FileChannel.open(path, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING), attrs))
        {
            // Create the file and
            // automatically close immediately
        }
    }
    
    public static void createParentDirectories(Path path) throws IOException
    {
        Path parent = path.getParent();
        
        if (parent != null)
        {
            createDirectories(parent);
        }
    }
    
    public static void createDirectories(Path path) throws IOException
    {
        // The check skips the work when the folder already exists; a file already at that path
        // still makes Files.createDirectories throw.
        if (!Files.isDirectory(path))
        {
            Files.createDirectories(path);
        }
    }
    
    public static Path createTempFile(Path directory, FileAttribute<?>... attrs) throws IOException
    {
        // A null prefix lets Files.createTempFile make the name, which ends in .tmp.
        String prefix = null;
        String suffix = ".tmp";
        
        createDirectories(directory);

        return Files.createTempFile(directory, prefix, suffix, attrs);
    }
    
    /**
     * Create a temporary directory.
     * <p>
     * Uses the default temporary-file directory when dataDirectory is null.
     * @param dataDirectory
     * @return
     * @throws java.io.IOException
     */
    public static Path createTempDirectory(Path dataDirectory) throws IOException
    {
        if (dataDirectory == null)
        {
            return Files.createTempDirectory("qbackup");
        }
        
        // A root is not created, since it already exists.
        if (!isRoot(dataDirectory))
        {
            createDirectories(dataDirectory);
        }
        
        return Files.createTempDirectory(dataDirectory, "qbackup");
    }
}
