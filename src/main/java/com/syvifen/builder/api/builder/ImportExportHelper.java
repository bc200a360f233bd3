/*
 * Imports and exports builder configurations as .io files chosen in an SWT file dialog. The dialog
 * runs on the UI thread through BrowserManager.runOnUiThread, and the chosen filename is then
 * handled on BrowserManager's scheduler through Futures.transform. Both operations complete with
 * null when the dialog is cancelled or the file work throws, and any exception is logged.
 */
package com.syvifen.builder.api.builder;

import app.codec.ByteSequence;

import com.google.common.base.Function;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import app.json.JsonCodec;
import app.ui.BrowserManager;
import app.webquery.WebQueryCompiler.CompilationOutput;
import publish.PublishRequestBuilder;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExportHelper {

	private static final Logger logger = LoggerFactory.getLogger(ImportExportHelper.class);

	/**
	 * Completes with the imported configuration only after it has been compiled and injected into
	 * the table.
	 */
	public ListenableFuture<WebQueryUncompiledConfiguration> importConfiguration(final BuilderApi builderApi) {
		ListenableFuture<String> filenameFuture = BrowserManager.runOnUiThread(new Callable<String>() {

			@Override
			public String call() {
				FileDialog fd = new FileDialog(builderApi.getBrowser().getShell(), SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.io" });
				// open returns null when the user cancels, and importFile turns that into a null
				// result.
				String filename = fd.open();
				return filename;
			}

		});
		return Futures.transform(filenameFuture, new Function<String, WebQueryUncompiledConfiguration>() {

			private WebQueryUncompiledConfiguration importFile(String filename) {

				if (filename == null) {
					return null;
				}

				// TODO make non-blocking
				try {
					byte[] file = Files.toByteArray(new File(filename));
					// The file holds compressed JSON: it is decompressed and then parsed, ignoring
					// properties the configuration class does not have.
					byte[] unzipped = new ByteSequence(file).decompress();
					final WebQueryUncompiledConfiguration uncompiledConfiguration = new JsonCodec().ignoreUnknownProperties().
							fromBytes(unzipped, WebQueryUncompiledConfiguration.class);


					// the imported configuration gets no connector GUID
					uncompiledConfiguration.setConnectorGuid(null);
                                        
                                        // The builder is first called with a null configuration,
                                        // then recompiled with the imported one, and only then
                                        // injected into the table, all before the result is
                                        // returned.
                                        builderApi.recompileAndInject(null, true);
                                        builderApi.recompile(uncompiledConfiguration);
                                        builderApi.injectIntoTable();

					return uncompiledConfiguration;
				} catch (Exception e) {
					logger.error("Error", e);
				}
				return null;
			}

			@Override
			public WebQueryUncompiledConfiguration apply(String filename) {
				return importFile(filename);
			}
		}, BrowserManager.getScheduler());
	}

	/**
	 * Writes the uncompiled form of the last compilation; with nothing compiled yet it completes
	 * at once with false and shows no dialog.
	 */
	public ListenableFuture<Boolean> exportConfiguration(final BuilderApi builderApi) {

		// Taken before the dialog opens, so the output written is the one present when export was
		// requested.
		final CompilationOutput lastCompilationOutput = builderApi.getLastCompilationOutput();
		if (lastCompilationOutput == null) {
			return Futures.immediateFuture(false);
		}
		ListenableFuture<String> filenameFuture = BrowserManager.runOnUiThread(new Callable<String>() {

			@Override
			public String call() {
				FileDialog fd = new FileDialog(builderApi.getBrowser().getShell(), SWT.SAVE);
				fd.setOverwrite(true);
				fd.setFilterExtensions(new String[] { "*.io" });
				String filename = fd.open();
				return filename;
			}
		});

		return Futures.transform(filenameFuture, new Function<String, Boolean>() {

			private Boolean exportFile(String filename) {

				if (filename == null) {
					return null;
				}

				// TODO make non-blocking
				try {
					// The serialized bytes replace any existing file, since the dialog allows
					// overwrite.
					byte[] zipped = PublishRequestBuilder.serializeConfiguration(lastCompilationOutput.uncompiled);
					Files.write(zipped, new File(filename));
					return true;
				} catch (Exception e) {
					logger.error("Error", e);
				}
				// A failure yields null rather than false, so false only ever means there was
				// nothing to export.
				return null;
			}

			@Override
			public Boolean apply(String filename) {
				return exportFile(filename);
			}
		}, BrowserManager.getScheduler());
	}

}
