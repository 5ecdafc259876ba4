// The feed pages' list of posts or conversation messages, filled by the app through ActivityFeed
var ActivityFeed = {
  scheme: '',
  conversations: false,
  likesCaption: 'Likes',
  list: function () { return document.getElementById('feed'); },
  escape: function (text) {
    var div = document.createElement('div'); div.textContent = text || ''; return div.innerHTML;
  },
  linkTags: function (html) {
    var scheme = ActivityFeed.scheme;
    return html.replace(/#(\w+)/g, function (tag, word) {
      return '<a href="' + scheme + 'hashtagGASearch?query=' + encodeURIComponent(word) + '">' + tag + '</a>';
    });
  },
  author: function (item) {
    return '<a class="author" href="' + ActivityFeed.scheme + 'attendee?attendee=' + encodeURIComponent(item.author_id) + '">' + ActivityFeed.escape(item.author_name) + '</a>';
  },
  place: function (el, date) {
    el.setAttribute('data-date', date);
    var list = ActivityFeed.list(), next = null;
    for (var i = 0; i < list.children.length && !next; i++) {
      if (Number(list.children[i].getAttribute('data-date')) < date) next = list.children[i];
    }
    list.insertBefore(el, next);
  },
  clearItems: function () { ActivityFeed.list().innerHTML = ''; },
  addItem: function (post) {
    var old = document.getElementById(post.ga_id); if (old) old.parentNode.removeChild(old);
    var s = ActivityFeed.scheme, id = encodeURIComponent(post.ga_id);
    var el = document.createElement('div'); el.className = 'post'; el.id = post.ga_id;
    var html = ActivityFeed.author(post) + '<div class="text">' + ActivityFeed.linkTags(ActivityFeed.escape(post.message)) + '</div>';
    if (post.image_url) html += '<img src="' + post.image_url + '">';
    html += '<div class="actions"><a class="like' + (post.liked ? ' liked' : '') + '" data-count="' + post.like_count + '" href="' + s + 'likeFeedItem?ga_id=' + id + '&action=' + (post.liked ? 'unlike' : 'like') + '">' + (post.liked ? 'Unlike' : 'Like') + '</a>'
      + '<a href="' + s + 'likesList?ga_id=' + id + '">' + post.like_count + ' ' + ActivityFeed.likesCaption + '</a>';
    if (ActivityFeed.conversations) html += '<a href="' + s + 'conversation?ga_id=' + id + '">Comments (' + post.comment_count + ')</a>';
    html += '<a href="' + s + 'shareFeedItem?ga_id=' + id + '">Share</a><a href="' + s + 'flagMessage?cm_id=' + id + '">Flag</a></div>';
    el.innerHTML = html;
    ActivityFeed.place(el, post.date);
  },
  addConversationElement: function (message, myId) {
    var old = document.getElementById(message.mds_id); if (old) old.parentNode.removeChild(old);
    var el = document.createElement('div'); el.id = message.mds_id;
    el.className = 'message' + (message.author_id === myId ? ' mine' : '');
    el.innerHTML = ActivityFeed.author(message) + '<div class="text">' + ActivityFeed.linkTags(ActivityFeed.escape(message.message)) + '</div>'
      + '<div class="actions"><a href="' + ActivityFeed.scheme + 'flagMessage?mds_id=' + encodeURIComponent(message.mds_id) + '">Flag</a></div>';
    ActivityFeed.place(el, message.date);
  },
  removeConversationElement: function (id) { var el = document.getElementById(id); if (el) el.parentNode.removeChild(el); },
  toggleLike: function (gaId) {
    var post = document.getElementById(gaId); if (!post) return;
    var like = post.querySelector('a.like'), liked = !like.classList.contains('liked');
    var count = Number(like.getAttribute('data-count')) + (liked ? 1 : -1);
    like.classList.toggle('liked', liked); like.setAttribute('data-count', count);
    like.textContent = liked ? 'Unlike' : 'Like';
    like.href = like.href.replace(/action=\w+/, 'action=' + (liked ? 'unlike' : 'like'));
    like.nextSibling.textContent = count + ' ' + ActivityFeed.likesCaption;
  },
  showOverlay: function () { document.getElementById('overlay').style.display = 'block'; },
  hideOverlay: function () { document.getElementById('overlay').style.display = 'none'; },
  showLoadMore: function () { document.getElementById('loadmore').style.display = 'block'; ActivityFeed.paging = false; },
  hideLoadMore: function () {
    document.getElementById('loadmore').style.display = 'none';
    // A page asked for from the end of the list that brings no "More" is the last one
    ActivityFeed.ended = ActivityFeed.paging; ActivityFeed.paging = false;
  },
  paging: false,
  ended: false,
  // The user reached the end of the list: the load-more link asks for the next page, one at a time
  more: function () {
    if (ActivityFeed.paging || ActivityFeed.ended) return;
    ActivityFeed.paging = true;
    window.location.href = document.getElementById('loadmore').href;
  }
};
window.addEventListener('scroll', function () {
  if (window.innerHeight + window.scrollY >= document.body.scrollHeight - 1) ActivityFeed.more();
});
