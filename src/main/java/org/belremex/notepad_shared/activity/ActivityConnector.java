package org.belremex.notepad_shared.activity;

/** Connection bit between ContentsActivity and parent activity. */
public interface ActivityConnector {
    SectionController getSectionController();

    void firePagesReorderedEvent();

    /**
     * The wildcard lets any parameterized ContentsActivityBase be returned.
     */
    ContentsActivityBase<?> getActivity();

    void setPageToDeleteAndShowDeleteDialog(final int pageToDelete);
}
