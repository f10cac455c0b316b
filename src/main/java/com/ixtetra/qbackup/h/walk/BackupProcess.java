package com.ixtetra.qbackup.h.walk;

import com.ixtetra.qbackup.ErrorCode;
import com.ixtetra.qbackup.Errors;
import com.ixtetra.qbackup.Messages;
import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.concurrent.BoundedTaskRunner;
import com.ixtetra.qbackup.concurrent.Task;
import com.ixtetra.qbackup.entries.BackupSummary;
import com.ixtetra.qbackup.entries.BaseEntry;
import com.ixtetra.qbackup.entries.EntryStatus;
import com.ixtetra.qbackup.entries.FileMetadata;
import com.ixtetra.qbackup.entries.NamedEntry;
import com.ixtetra.qbackup.entries.PathEntry;
import com.ixtetra.qbackup.process.FileResult;
import com.ixtetra.qbackup.process.ProcessRunner;
import com.ixtetra.qbackup.process.ProcessState;
import com.ixtetra.qbackup.process.ProcessStatistics;
import com.ixtetra.qbackup.process.ProcessType;
import com.ixtetra.qbackup.store.Project;
import com.ixtetra.qbackup.storage.ChunkRange;
import com.ixtetra.qbackup.storage.PackWriter;
import com.ixtetra.qbackup.storage.StorageCallback;
import com.ixtetra.qbackup.storage.TransferJob;
import com.ixtetra.qbackup.storage.TransferObserver;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Backs up a project in six logged steps: the storage is opened, its index synchronized, the
 * include roots walked while worker threads store the files, the trees finished into the root
 * manifest, and the index and the snapshot written.
 */
public final class BackupProcess extends ProcessRunner {
	
	public static BackupSummary start(Project project, ProcessStatistics stats) throws QBackupException {
		return new BackupProcess(project, stats).run();
	}
	
	private static final int STEP_COUNT = 6;
	/**
	 * Each step's counter is raised before its message is logged, so the six messages show 1 to 6
	 * out of STEP_COUNT.
	 */
	private int currentStep = 1;
	
	private BackupProcess(Project project, ProcessStatistics stats) {
		super(project, ProcessType.BACKUP, stats, project.getConfig().getBackupLogOptions());
	}
	
	@Override
	protected void execute(Project project) throws QBackupException {
		logStep(Messages.backupOpenStorage);
		TransferObserver observer = new TransferObserver() {
			@Override
			public void onProgress(int bytes) {
				stats.addBytesWritten(bytes);
			}
		};
		try (PackWriter writer = PackWriter.open(project, observer)) {
			currentStep++;
			logStep(Messages.backupSyncIndex);
			writer.synchronizeIndex();
			
			currentStep++;
			BoundedTaskRunner<TransferJob> runner = new BoundedTaskRunner<>(project.getConfig().getMaxLocalThreads());
			Walk walk = new Walk(writer, runner);
			try {
				FileWalker.walk(project.getConfig(), walk);
				logStep(Messages.backupWalkFinished);
				// The drain must finish before the roots are read below, because outstanding file
				// results still add children and release directories.
				runner.drain();
			} finally {
				// The shutdown runs in finally, so worker threads stop even when the walk throws
				// or is cancelled.
				runner.shutdown();
			}
			
			currentStep++;
			logStep(Messages.backupFinishingTree);
			// Sorting by path string keeps the manifest independent of walk and completion order.
			List<PathEntry> roots = walk.manifest.children.stream()
					.map(e -> (PathEntry) e)
					.sorted(Comparator.comparing(e -> e.getPath().toString()))
					.collect(Collectors.toList());
			if (roots.isEmpty()) {
				throw new QBackupException(ErrorCode.ERROR_BACKUP_NO_FILE_TO_BACKUP);
			}
			EntryStatus result;
			try {
				result = writer.storeManifest(roots);
				writer.flush();
			} catch (QBackupException e) {
				throw new QBackupException(ErrorCode.ERROR_BACKUP_FINISHING_TREE, e);
			}
			
			currentStep++;
			logStep(Messages.backupPutIndex);
			writer.putIndex(stats.getStartTime());
			
			currentStep++;
			logStep(Messages.backupPutSnapshot);
			// The snapshot records the run as it ends.
			stats.setResult(result);
			// The end time and status are set before putSnapshot, so the stored snapshot shows the
			// run as succeeded.
			stats.markEnded();
			stats.setStatus(ProcessState.SUCCEEDED);
			writer.putSnapshot(stats);
		}
	}
	
	/**
	 * A null item is passed on as is; any other text gets the step prefix.
	 */
	private void logStep(String item) {
		if (item != null) {
			item = String.format("[Step %d/%d] %s", currentStep, STEP_COUNT, item);
		}
		stats.setCurrentFile(item);
	}
	
	private void recordResult(Path path, FileResult result) {
		boolean verbose;
		switch (result) {
		case CREATED:
			verbose = logOptions.isLogCreated();
			stats.incrementCreated();
			break;
		case UPDATED:
			verbose = logOptions.isLogUpdated();
			stats.incrementUpdated();
			break;
		// Every result other than CREATED or UPDATED is counted as not updated.
		default:
			verbose = logOptions.isLogNotUpdated();
			stats.incrementNotUpdated();
			break;
		}
		if (verbose) {
			logEntry(result, path, ErrorCode.SUCCESS, null);
		}
	}
	
	/**
	 * A directory being walked: its entries, and a count of what it still waits for, its own walk
	 * and each of its files or directories not finished yet.
	 */
	private static final class Node {
		private final EntryFactory factory;
		private final Node parent;
		private final Path path;
		private final FileMetadata metadata;
		private final List<BaseEntry> children = new ArrayList<>();
		/**
		 * The initial 1 is the directory's own walk. It is dropped when onDirectoryEnd releases
		 * the node.
		 */
		private int pending = 1;
		
		Node(EntryFactory factory, Node parent, Path path, FileMetadata metadata) {
			this.factory = factory;
			this.parent = parent;
			this.path = path;
			this.metadata = metadata;
		}
	}
	
	/**
	 * Builds the trees on the walking thread. Files are stored by worker threads, whose results
	 * come back on the walking thread too, so a directory is finished when its last child is,
	 * whatever the order.
	 */
	private final class Walk implements FileWalker.WalkListener {
		private final PackWriter writer;
		private final BoundedTaskRunner<TransferJob> runner;
		/** The root entries; it is never finished. */
		private final Node manifest = new Node(new DirectoryEntryFactory(), null, null, null);
		private final Map<WalkPosition, Node> open = new HashMap<>();
		
		Walk(PackWriter writer, BoundedTaskRunner<TransferJob> runner) {
			this.writer = writer;
			this.runner = runner;
			// Registered under NONE, so a lookup for that position finds the root entries.
			open.put(manifest.factory.getPosition(), manifest);
		}
		
		@Override
		public boolean onDirectory(WalkPosition position, FileMetadata metadata) {
			stats.checkCancelled();
			Node parent = open.get(position.getParent());
			Node node = new Node(new FileEntryFactory(position), parent, position.getPath(), metadata);
			// The parent waits for this directory until the directory itself is released.
			parent.pending++;
			open.put(node.factory.getPosition(), node);
			return true;
		}
		
		@Override
		public void onDirectoryEnd(WalkPosition position, IOException exc) {
			if (exc != null) {
				handleFileError(position.getPath(), exc);
			}
			// This drops only the count held for the walk, so the directory is stored only once
			// its files are done too.
			release(open.remove(position));
		}
		
		@Override
		public void onFile(WalkPosition position, FileMetadata metadata) {
			stats.checkCancelled();
			// Special files such as pipes and devices have no content to store.
			if (!FileMetadata.hasRegularFlag(metadata.toFlags()) && !metadata.isSymlink()) {
				return;
			}
			Node parent = open.get(position.getParent());
			Path path = position.getPath();
			// The count is raised before the task is submitted, so the parent cannot finish while
			// the file is still in flight.
			parent.pending++;
			stats.incrementFileCount();
			stats.addBytesProcessed(metadata.getSize());
			runner.submit(new Task<TransferJob>() {
				@Override
				public TransferJob call() throws QBackupException {
					logStep(path.toString());
					stats.startFile(path, metadata.getSize());
					try {
						return writer.storeFile(path, metadata, new StorageCallback() {
							@Override
							public void onChunk(ChunkRange key, long size) {
								stats.addFileBytes(path, size);
								stats.checkCancelled();
							}
						});
					} finally {
						stats.endFile(path);
					}
				}
				
				@Override
				public void onResult(TransferJob job) {
					// A file that changed while it was read is kept with the size read, flagged.
					boolean changed = job.getLength() != metadata.getSize();
					FileMetadata attrs = changed ? metadata.withSize(job.getLength()) : metadata;
					parent.children.add(parent.factory.createEntry(path, attrs, job.getStatus(), changed));
					recordResult(path, job.getResult());
					release(parent);
				}
				
				@Override
				public void onError(Throwable e) {
					handleFileError(path, e);
					// A failed file still gets an entry, with FAILURE status, and still releases
					// its parent so the count stays balanced.
					parent.children.add(parent.factory.createEntry(path, metadata, EntryStatus.FAILURE, false));
					release(parent);
				}
			});
		}
		
		@Override
		public void onFileError(WalkPosition position, IOException exc) {
			// A walk error creates no entry and leaves no count changed.
			handleFileError(position.getPath(), exc);
		}
		
		/**
		 * A directory whose count drops to zero is stored and becomes an entry of its parent.
		 */
		private void release(Node node) {
			if (--node.pending > 0) {
				return;
			}
			List<NamedEntry> entries = node.children.stream()
					.map(e -> (NamedEntry) e)
					.sorted(Comparator.comparing(NamedEntry::getName))
					.collect(Collectors.toList());
			EntryStatus status;
			try {
				status = writer.storeTree(entries);
			} catch (QBackupException e) {
				// The exception is wrapped as unchecked because the listener methods that reach
				// here cannot throw QBackupException.
				throw Errors.unwrap(new QBackupException(ErrorCode.ERROR_BACKUP_FINISHING_TREE, e));
			}
			node.parent.children.add(node.parent.factory.createEntry(node.path, node.metadata, status, false));
			release(node.parent);
		}
	}
}
