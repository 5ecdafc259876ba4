-- The show database: one table per kind of show content. Dates are whole seconds since the epoch.
-- Soft-delete and visibility flags hold 0 or 1, never NULL.
CREATE TABLE events (serverId TEXT, allowAddToSchedule INTEGER, audienceResponseEnabled INTEGER, checkInCode TEXT,
  checkInEnabled INTEGER, date INTEGER, deleted INTEGER DEFAULT 0, description TEXT, duration INTEGER,
  exhibitorId TEXT, listCellDefinition TEXT, locationBoothId TEXT, locationDescription TEXT, parentId TEXT,
  prepopulate INTEGER, questionsEnabled INTEGER, rowColor INTEGER, sortText TEXT, sponsorImageUrl TEXT,
  sponsorLinkUrl TEXT, title TEXT, type TEXT, unlisted INTEGER DEFAULT 0, version INTEGER);
CREATE TABLE eventTracks (eventId TEXT, trackId TEXT);
CREATE TABLE eventAbstracts (eventId TEXT, abstractId TEXT);
CREATE TABLE eventSpeakers (eventId TEXT, speakerId TEXT, role TEXT);
CREATE TABLE abstracts (serverId TEXT, name TEXT, number TEXT, category TEXT, subCategory TEXT, authors TEXT, body TEXT,
  bodyCrc32 TEXT, fullAbstract TEXT, fullAbstractIsDownload INTEGER DEFAULT 0, type TEXT, sortText TEXT,
  embargoDate INTEGER, embargoType TEXT, isEmbargoed INTEGER DEFAULT 0);
CREATE TABLE abstractAuthors (abstractId TEXT, speakerId TEXT, sortOrder INTEGER, authorText TEXT);
CREATE TABLE speakers (serverId TEXT, name TEXT, title TEXT, company TEXT, imageUrl TEXT, sortText TEXT, twitter TEXT,
  linkedIn TEXT, facebook TEXT, website TEXT, email TEXT, phone TEXT, bio TEXT, disclosures TEXT);
CREATE TABLE speakerTypes (speakerId TEXT, type TEXT);
CREATE TABLE exhibitors (serverId TEXT, name TEXT, sortText TEXT, boothNumbers TEXT, logoUrl TEXT);
CREATE TABLE categoryAssignments (assignedId TEXT, categoryId TEXT);
CREATE TABLE products (serverId TEXT, name TEXT, sortText TEXT, imageUrl TEXT, exhibitorId TEXT, website TEXT, description TEXT);
CREATE TABLE productCategories (productId TEXT, category1 TEXT, category2 TEXT, category3 TEXT, deleted INTEGER DEFAULT 0);
CREATE TABLE productPictures (serverId TEXT, productId TEXT, url TEXT, thumbnailUrl TEXT, title TEXT, caption TEXT, sortText TEXT, main INTEGER DEFAULT 0);
CREATE TABLE handouts (serverId TEXT, assignedId TEXT, assignedType TEXT, url TEXT, title TEXT, description TEXT, sortText TEXT, removeAfter INTEGER);
CREATE TABLE videos (serverId TEXT, assignedId TEXT, assignedType TEXT, title TEXT, thumbnail TEXT, caption TEXT, sortText TEXT, sourceUrl TEXT);
CREATE TABLE videoFormats (videoId TEXT, url TEXT, type TEXT);
CREATE TABLE booths (serverId TEXT, number TEXT, placeId TEXT, type TEXT, exhibitorId TEXT, backgroundColor INTEGER,
  requiredCaption TEXT, fullCaption TEXT, image TEXT, boundsX REAL, boundsY REAL, boundsWidth REAL, boundsHeight REAL,
  captionX REAL, captionY REAL, captionWidth REAL, captionHeight REAL, isRectangular INTEGER DEFAULT 1);
CREATE TABLE boothAssignments (boothId TEXT, assignedId TEXT);
CREATE TABLE boothExitPoints (boothId TEXT, x REAL, y REAL);
CREATE TABLE places (serverId TEXT, name TEXT);
CREATE TABLE objectAttributes (objectId TEXT, objectType TEXT, name TEXT, value TEXT, locale TEXT, visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0);
CREATE TABLE presentations (serverId TEXT, eventId TEXT, title TEXT);
CREATE TABLE presentationSlides (serverId TEXT, presentationId TEXT, slideNumber INTEGER, image TEXT);
CREATE TABLE geofences (serverId TEXT, decryptKey TEXT, encryptedAsJson TEXT);
CREATE TABLE beaconAlerts (serverId TEXT, geofenceId TEXT, decryptKey TEXT, encryptedAsJson TEXT);
CREATE TABLE translations (objectId TEXT, objectType TEXT, field TEXT, locale TEXT, value TEXT);
