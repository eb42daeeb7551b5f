/*
 * Callbacks through which a zip file download reports its start, download, completion and failure,
 * and whether a retry was asked for or canceled.
 */
package com.sylanix.apps.tamil.gk.utils;

public interface IZipFileDownloader {
    void zipFileDownloadStarted();

    void zipFileDownloaded();

    void zipFileDownloadCompleted();

    void zipFileFailed(Exception ex);

    void zipFileFailReattemptAsked();

    void zipFileFailReattemptCanceled();
}
