package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;

/**
 * Utility class to hold state associated with a MomNodeException that is
 * queued to be thrown at the point of preparation.
 */
class ValidationExceptionDetails
{
	/**
	 * Keeps everything needed to build the exception later, once the point of preparation is
	 * reached, instead of throwing when the problem is first found.
	 */
	ValidationExceptionDetails( String exceptionMessage, MomNode attachmentPoint, MomNodeException.RelatedNode[] relatedNodes )
	{
		_exceptionMessage = exceptionMessage;
		_attachmentPoint = attachmentPoint;
		_relatedNodes = relatedNodes;
	}


	String _exceptionMessage;
	MomNode _attachmentPoint;
	MomNodeException.RelatedNode[] _relatedNodes;
}
