package co.pelnolix.x12

/*
  Controls how the parser handles errors: Normal for strict parsing, Permissive for a
  "best effort" parse of imperfect input.
*/
enum ParseMode:
  case Normal, Permissive
