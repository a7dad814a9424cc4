/*
 * A parse failure that can be thrown as a RuntimeException, carrying the segment's location and
 * raw text plus optional acknowledgment codes.
 */
package co.pelnolix.x12
package parser

import co.pelnolix.x12.model.{ElementSyntaxError, SegmentSyntaxError}

/**
 * The thrown message shows only the first five fields; both ack codes default to None and are
 * reachable only as fields.
 */
case class X12ParseError( 
    segmentId:      String,
    message:        String,
    segmentIndex:   Int,
    offset:         Long,
    raw:            String,
    segmentAckCode: Option[SegmentSyntaxError] = None,
    elementAckCode: Option[(Int, ElementSyntaxError)] = None  // Element position and error detail
) extends RuntimeException(
      s"""X12 Parse Error in segment '${segmentId}':
     |  Problem: ${message}
     |  Segment index: ${segmentIndex}
     |  Offset: ${offset}
     |  Raw: ${raw}
   """.stripMargin
    )
